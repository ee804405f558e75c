/*
 * Reports each password edit as a copy of the captured state with only ssh.password replaced. The
 * text is passed on unchanged, including empty input.
 */
package com.melvozo.vncviewer

internal class SshPasswordChangeHandler(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (String) -> Unit {
    override fun invoke(password: String) {
        onStateChange(
            state.copy(
                ssh = state.ssh.copy(
                    password = password,
                ),
            ),
        )
    }
}
