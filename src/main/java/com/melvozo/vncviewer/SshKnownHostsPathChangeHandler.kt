/*
 * Reports each edit of the known-hosts path as a copy of the captured state with only
 * ssh.knownHostsPath replaced. SshNextFieldAction reads this field to choose focus.
 */
package com.melvozo.vncviewer

internal class SshKnownHostsPathChangeHandler(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (String) -> Unit {
    override fun invoke(path: String) {
        onStateChange(
            state.copy(
                ssh = state.ssh.copy(
                    knownHostsPath = path,
                ),
            ),
        )
    }
}
