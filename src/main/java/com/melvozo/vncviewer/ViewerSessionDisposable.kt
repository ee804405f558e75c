package com.melvozo.vncviewer

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.melvozo.vncviewer.data.ConnectionsRepository

internal class ViewerSessionDisposable(
    private val session: ViewerSession,
    private val repository: ConnectionsRepository,
    private val ctrlPassthrough: MutableState<Boolean>,
    private val activity: Activity?
) : DisposableEffectResult {
    /**
     * Leaving the viewer disconnects the session, connected or not, and clears Ctrl passthrough both
     * in the UI state and in the repository. A rotation keeps them: the session outlives it in the
     * ViewModel.
     */
    override fun dispose() {
        if (activity?.isChangingConfigurations != true) {
            session.disconnect()
            ctrlPassthrough.value = false
            repository.ctrlPassthrough = false
        }
    }
}
