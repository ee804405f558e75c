/*
 * Chooses the next focused SSH field when the keyboard action fires. Key auth goes to the public
 * key path field. Otherwise the known-hosts field or the remote-host field is chosen from the
 * host-key settings.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class SshNextFieldAction(
    private val state: EditConnectionState,
    private val focusSshPublicKeyPath: FocusRequester,
    private val focusSshKnownHosts: FocusRequester,
    private val focusSshRemoteHost: FocusRequester,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        when {
            // auth type 2 uses a key file
            state.ssh.authType == 2 ->
                focusSshPublicKeyPath.requestFocus()
            // With strict checking off and no known-hosts path, the known-hosts field is skipped.
            // For example, strictHostKeyCheck=false with knownHostsPath="  " goes to remote host,
            // since isBlank treats whitespace as empty.
            !state.ssh.strictHostKeyCheck && state.ssh.knownHostsPath.isBlank() ->
                focusSshRemoteHost.requestFocus()
            else ->
                focusSshKnownHosts.requestFocus()
        }
    }
}
