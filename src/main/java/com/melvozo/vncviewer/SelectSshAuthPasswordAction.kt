/*
 * Click handler that sets SSH auth type 1 on the captured state and reports the result.
 */
package com.melvozo.vncviewer

internal class SelectSshAuthPasswordAction(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : () -> Unit {
    override fun invoke() {
        onStateChange(state.withSshAuthType(1))
    }
}
