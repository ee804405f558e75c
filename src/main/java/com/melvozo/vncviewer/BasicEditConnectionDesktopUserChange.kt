/*
 * Builds the next state with withDesktopUser on the captured snapshot and hands it to
 * onStateChange.
 */
package com.melvozo.vncviewer

internal class BasicEditConnectionDesktopUserChange(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) {
    operator fun invoke(user: String) = onStateChange(state.withDesktopUser(user))
}
