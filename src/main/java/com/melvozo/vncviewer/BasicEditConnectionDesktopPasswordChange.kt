/*
 * Builds the next state with withDesktopPassword on the captured snapshot and hands it to
 * onStateChange.
 */
package com.melvozo.vncviewer

internal class BasicEditConnectionDesktopPasswordChange(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) {
    operator fun invoke(password: String) = onStateChange(state.withDesktopPassword(password))
}
