/*
 * A text-field callback object that replaces the SSH username in the captured edit state and
 * reports the result onward.
 */
package com.melvozo.vncviewer

private class UpdateSshUsernameAction(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (String) -> Unit {
    override fun invoke(username: String) {
        // The username is stored as typed, built on the captured state snapshot.
        onStateChange(state.copy(ssh = state.ssh.copy(username = username)))
    }
}
