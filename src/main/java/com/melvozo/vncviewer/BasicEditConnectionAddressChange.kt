/*
 * Passes onStateChange a copy of the captured state with only the address replaced.
 */
package com.melvozo.vncviewer

internal class BasicEditConnectionAddressChange(private val onStateChange: (EditConnectionState) -> Unit, private val state: EditConnectionState) {
    operator fun invoke(address: String) = onStateChange(state.copy(address = address))
}
