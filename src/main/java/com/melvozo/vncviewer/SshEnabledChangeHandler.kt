/*
 * Hands the SSH toggle value to EditConnectionState.withSshEnabled and reports the resulting state
 * through onStateChange.
 */
package com.melvozo.vncviewer

internal class SshEnabledChangeHandler(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onStateChange(state.withSshEnabled(enabled))
    }
}
