/*
 * Passes onStateChange a copy of the captured state with only user replaced.
 */
package com.melvozo.vncviewer

internal class BasicEditConnectionUserChange(private val onStateChange: (EditConnectionState) -> Unit, private val state: EditConnectionState) {
    operator fun invoke(user: String) = onStateChange(state.copy(user = user))
}
