/*
 * Keyboard action that moves input focus to the SSH remote host field whenever it is invoked.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class FocusSshRemoteHostAction(
    private val focusSshRemoteHost: FocusRequester,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        focusSshRemoteHost.requestFocus()
    }
}
