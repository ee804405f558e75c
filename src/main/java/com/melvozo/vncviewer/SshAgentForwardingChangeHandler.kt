/*
 * Builds a copy of the captured EditConnectionState with only ssh.agentForwarding set to the
 * toggle value and passes it to onStateChange.
 */
package com.melvozo.vncviewer

internal class SshAgentForwardingChangeHandler(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onStateChange(
            state.copy(
                ssh = state.ssh.copy(
                    agentForwarding = enabled,
                ),
            ),
        )
    }
}
