package com.melvozo.vncviewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.melvozo.vncviewer.data.ConnectionsRepository

internal class ViewerSessionDisposable(
    private val session: ViewerSession,
    private val repository: ConnectionsRepository,
    private val ctrlPassthrough: MutableState<Boolean>
) : DisposableEffectResult {
    /**
     * The session is disconnected and Ctrl passthrough is cleared both in the UI state and in the
     * repository only when the session reports it is not connected.
     */
    override fun dispose() {
        if (!session.connected) {
            session.disconnect()
            ctrlPassthrough.value = false
            repository.ctrlPassthrough = false
        }
    }
}
