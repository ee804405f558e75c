/*
 * Makes the same host-key focus choice as the last two branches of SshNextFieldAction, with no
 * auth-type check.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class SshNextFieldAfterHostAction(
    private val state: EditConnectionState,
    private val focusSshKnownHosts: FocusRequester,
    private val focusSshRemoteHost: FocusRequester,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        // Only strict checking off together with a blank path skips known hosts. Strict checking
        // on with a blank path still focuses the known-hosts field.
        if (!state.ssh.strictHostKeyCheck && state.ssh.knownHostsPath.isBlank()) {
            focusSshRemoteHost.requestFocus()
        } else {
            focusSshKnownHosts.requestFocus()
        }
    }
}
