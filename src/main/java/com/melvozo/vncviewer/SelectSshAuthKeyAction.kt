/*
 * Click handler that sets SSH auth type 2, the private-key mode, and reports the resulting state.
 */
package com.melvozo.vncviewer

internal class SelectSshAuthKeyAction(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : () -> Unit {
    override fun invoke() {
        onStateChange(state.withSshAuthType(2))
    }
}
