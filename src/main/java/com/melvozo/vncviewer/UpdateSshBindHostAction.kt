/*
 * A text-field callback object that puts a typed SSH bind host into the edited connection and
 * reports the whole new state.
 */
package com.melvozo.vncviewer

/**
 * Copies from the captured state, so rebuild this action after every state change.
 */
internal class UpdateSshBindHostAction(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (String) -> Unit {
    override fun invoke(bindHost: String) {
        onStateChange(state.copy(ssh = state.ssh.copy(bindHost = bindHost)))
    }
}
