/*
 * Serves as a keyboard action that picks which SSH field gets focus next, based on the
 * reuseDesktopCredentials flag and the SSH auth type.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class SshKeyFocusOrPortAction(
    private val reuseDesktopCredentials: Boolean,
    private val state: EditConnectionState,
    private val focusSshKeyPath: FocusRequester,
    private val focusSshPort: FocusRequester,
    private val focusSshUser: FocusRequester,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        // When desktop credentials are not reused, focus goes to the SSH user field whatever the
        // auth type is.
        if (!reuseDesktopCredentials) {
            focusSshUser.requestFocus()
        } else if (state.ssh.authType == 2) {
            focusSshKeyPath.requestFocus()
        } else {
            focusSshPort.requestFocus()
        }
    }
}
