/*
 * A text-field callback object that swaps the typed SSH remote host into the edited connection and
 * reports the new state.
 */
package com.melvozo.vncviewer

/**
 * Builds from the captured state snapshot, so a stale snapshot drops newer edits.
 */
internal class UpdateSshRemoteHostAction(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (String) -> Unit {
    override fun invoke(remoteHost: String) {
        onStateChange(state.copy(ssh = state.ssh.copy(remoteHost = remoteHost)))
    }
}
