/*
 * Reports each edit of the SSH host text as a copy of the captured state with only ssh.host
 * replaced. The text is stored as typed, with no trimming.
 */
package com.melvozo.vncviewer

internal class SshHostChangeHandler(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (String) -> Unit {
    override fun invoke(host: String) {
        onStateChange(
            state.copy(
                ssh = state.ssh.copy(
                    host = host,
                ),
            ),
        )
    }
}
