/*
 * Parses the port text into an Int and reports a copied state with only ssh.port changed.
 */
package com.melvozo.vncviewer

internal class SshPortChangeHandler(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Empty or non-numeric text becomes 0: "" or "22a" gives 0, while "2222" gives 2222.
        // Negative or oversized numbers such as "-5" are kept, because no range is checked.
        onStateChange(
            state.copy(
                ssh = state.ssh.copy(
                    port = text.toIntOrNull() ?: 0,
                ),
            ),
        )
    }
}
