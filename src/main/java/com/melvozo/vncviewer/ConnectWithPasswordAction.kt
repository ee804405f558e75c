/*
 * Turns a filled-in password prompt into a connection attempt. The prompt supplies the connection,
 * the typed password and the store-password choice. The other states, the activity, the context
 * and the repository go to launchConnection unchanged, along with the pending-prompt state. A
 * blank password ends the call early with a toast.
 */
package com.melvozo.vncviewer

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melvozo.vncviewer.data.ConnectionsRepository
import com.melvozo.vncviewer.model.ConnectionItem
import com.melvozo.vncviewer.model.SshConnectionConfig

private class ConnectWithPasswordAction(
    private val prompt: ConnectionPasswordPromptState,
    private val showToast: (String) -> Unit,
    private val activity: Activity?,
    private val context: Context,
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
    private val pendingPasswordPrompt: MutableState<ConnectionPasswordPromptState?>,
) : () -> Unit {
    override fun invoke() {
        // isBlank counts an empty or whitespace-only entry as missing; for example, "  " shows the
        // toast "请输入密码" (please enter the password), and launchConnection is not called.
        if (prompt.password.isBlank()) {
            showToast("请输入密码")
            return
        }
        // The prompt's password and storePassword are passed apart from the form's password and
        // storePassword states, so they reach launchConnection as separate inputs.
        // pendingPasswordPrompt is only passed on here, not cleared.
        launchConnection(
            showToast,
            activity,
            context,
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
            pendingPasswordPrompt,
            prompt.connection,
            prompt.password,
            prompt.storePassword,
        )
    }
}
