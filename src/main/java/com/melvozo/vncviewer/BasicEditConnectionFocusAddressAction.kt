/*
 * Keyboard action that ignores its scope and requests focus on focusAddress, which must be
 * attached when it fires.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class BasicEditConnectionFocusAddressAction(private val focusAddress: FocusRequester) {
    operator fun invoke(scope: KeyboardActionScope) = focusAddress.requestFocus()
}
