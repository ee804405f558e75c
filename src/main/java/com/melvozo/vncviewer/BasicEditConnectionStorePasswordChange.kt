/*
 * Passes onStateChange a copy of the captured state with storePassword set to the given value.
 */
package com.melvozo.vncviewer

internal class BasicEditConnectionStorePasswordChange(private val onStateChange: (EditConnectionState) -> Unit, private val state: EditConnectionState) {
    operator fun invoke(value: Boolean) = onStateChange(state.copy(storePassword = value))
}
