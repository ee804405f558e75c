/*
 * Reports each user name edit as a copy of the captured state with only ssh.username replaced,
 * keeping the text exactly as entered.
 */
package com.melvozo.vncviewer

internal class SshUsernameChangeHandler(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (String) -> Unit {
    override fun invoke(username: String) {
        onStateChange(
            state.copy(
                ssh = state.ssh.copy(
                    username = username,
                ),
            ),
        )
    }
}
