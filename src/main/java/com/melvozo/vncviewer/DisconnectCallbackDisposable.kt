/*
 * Disposing clears the session's onDisconnected callback, so the session keeps no reference to it.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.DisposableEffectResult

internal class DisconnectCallbackDisposable(private val session: ViewerSession) : DisposableEffectResult {
    override fun dispose() {
        session.onDisconnected = null
    }
}
