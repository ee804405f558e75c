/*
 * Boolean callback that reports the state returned by withSshDesktopReuse for the given value.
 */
package com.melvozo.vncviewer

internal class SetSshDesktopReuseAction(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (Boolean) -> Unit {
    override fun invoke(reuse: Boolean) {
        onStateChange(state.withSshDesktopReuse(reuse))
    }
}
