/*
 * A text-field callback object that parses the typed SSH remote port into the edited connection
 * and passes the new state on.
 */
package com.melvozo.vncviewer

internal class UpdateSshRemotePortAction(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Empty, non-numeric or out-of-Int-range text stores 0, so "59a" gives 0.
        onStateChange(state.copy(ssh = state.ssh.copy(remotePort = text.toIntOrNull() ?: 0)))
    }
}
