/*
 * Disposing resets the shared top-level activeGenericMotionHandler to null.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.DisposableEffectResult

internal class ClearMotionHandlerDisposable : DisposableEffectResult {
    override fun dispose() {
        activeGenericMotionHandler = null
    }
}
