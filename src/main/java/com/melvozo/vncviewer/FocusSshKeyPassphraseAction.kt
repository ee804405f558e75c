/*
 * Keyboard action that moves input focus to the SSH key passphrase field whenever it is invoked.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class FocusSshKeyPassphraseAction(
    private val focusSshKeyPassphrase: FocusRequester,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        focusSshKeyPassphrase.requestFocus()
    }
}
