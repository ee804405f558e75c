/*
 * Compose effect cleanup that sets the shared activeDisplayGenericMotionHandler to null on
 * dispose.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.DisposableEffectResult

internal class ClearMotionHandlerEffect : DisposableEffectResult {
    override fun dispose() {
        activeDisplayGenericMotionHandler = null
    }
}
