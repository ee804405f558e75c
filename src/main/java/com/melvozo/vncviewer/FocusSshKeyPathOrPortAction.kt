/*
 * Keyboard action that chooses the next field from the current SSH auth type, so the key path
 * field is only reached when key authentication is selected.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class FocusSshKeyPathOrPortAction(
    private val state: EditConnectionState,
    private val focusSshKeyPath: FocusRequester,
    private val focusSshPort: FocusRequester,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        // auth type 2 uses a private key
        if (state.ssh.authType == 2) {
            focusSshKeyPath.requestFocus()
        } else {
            // Any auth type other than 2, including 1, skips the key fields.
            focusSshPort.requestFocus()
        }
    }
}
