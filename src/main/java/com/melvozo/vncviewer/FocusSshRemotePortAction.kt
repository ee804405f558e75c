/*
 * Keyboard action that moves input focus to the SSH remote port field whenever it is invoked.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class FocusSshRemotePortAction(
    private val focusSshRemotePort: FocusRequester,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        focusSshRemotePort.requestFocus()
    }
}
