/*
 * Text-change callback that replaces only the SSH host and reports the new state.
 */
package com.melvozo.vncviewer

private class UpdateSshHostAction(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (String) -> Unit {
    override fun invoke(host: String) {
        // The nested copy leaves every other SSH and connection field unchanged.
        onStateChange(state.copy(ssh = state.ssh.copy(host = host)))
    }
}
