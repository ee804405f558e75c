/*
 * Packs the form states, the connection list, the repository and one chosen connection into a
 * no-argument callback. Invoking it passes them all to deleteConnection and then clears the
 * pending-delete state.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melvozo.vncviewer.data.ConnectionsRepository
import com.melvozo.vncviewer.model.ConnectionItem
import com.melvozo.vncviewer.model.SshConnectionConfig

/**
 * The connection to delete is fixed when this action is built, so a later change to the
 * pending-delete state does not change which item gets deleted.
 */
internal class ConfirmDeleteAction(
    private val deleting: ConnectionItem,
    private val showToast: (String) -> Unit,
    private val connections: MutableState<List<ConnectionItem>>,
    private val selectedConnectionId: MutableState<String>,
    private val connName: MutableState<String>,
    private val address: MutableState<String>,
    private val user: MutableState<String>,
    private val password: MutableState<String>,
    private val storePassword: MutableState<Boolean>,
    private val touchScrollStep: MutableIntState,
    private val macMode: MutableState<Boolean>,
    private val sshConfig: MutableState<SshConnectionConfig>,
    private val repository: ConnectionsRepository,
    private val pendingDeleteConnection: MutableState<ConnectionItem?>,
) : () -> Unit {
    override fun invoke() {
        deleteConnection(
            showToast,
            connections,
            selectedConnectionId,
            connName,
            address,
            user,
            password,
            storePassword,
            touchScrollStep,
            macMode,
            sshConfig,
            repository,
            deleting,
        )
        // The pending state is cleared only after deleteConnection returns; if that call throws,
        // the state stays set.
        pendingDeleteConnection.value = null
    }
}
