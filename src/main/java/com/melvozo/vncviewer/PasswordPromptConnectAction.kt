/*
 * Connect handler for the password prompt. It checks the typed password, then hands the whole
 * connection form state to launchConnection. The prompt is a snapshot taken at construction, so a
 * new instance is needed whenever the prompt's password or store flag changes, or the old values
 * are sent. The shared MutableState holders and the repository pass through untouched, and
 * launchConnection decides what to write back, including to the pending prompt.
 */
package com.melvozo.vncviewer

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melvozo.vncviewer.data.ConnectionsRepository
import com.melvozo.vncviewer.model.ConnectionItem
import com.melvozo.vncviewer.model.SshConnectionConfig

internal class PasswordPromptConnectAction(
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
    private val pendingPasswordPrompt: MutableState<ConnectionPasswordPromptState?>
) : () -> Unit {
    override fun invoke() {
        // A blank or whitespace-only password only shows a toast; the pending prompt is left as is
        // and nothing is launched.
        if (prompt.password.isBlank()) {
            showToast("请输入密码")
        } else {
            // The prompt's password and store flag go in as overrides for the connection the
            // prompt was opened for.
            launchConnection(
                showToast = showToast,
                activity = activity,
                context = context,
                connections = connections,
                selectedConnectionId = selectedConnectionId,
                connName = connName,
                address = address,
                user = user,
                password = password,
                storePassword = storePassword,
                touchScrollStep = touchScrollStep,
                macMode = macMode,
                sshConfig = sshConfig,
                repository = repository,
                pendingPasswordPrompt = pendingPasswordPrompt,
                connection = prompt.connection,
                passwordOverride = prompt.password,
                storePasswordOverride = prompt.storePassword
            )
        }
    }
}
