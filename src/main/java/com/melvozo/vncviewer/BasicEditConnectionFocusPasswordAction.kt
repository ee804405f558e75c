/*
 * Keyboard action that ignores its KeyboardActionScope and requests focus on focusPassword, which
 * must be attached when it fires.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class BasicEditConnectionFocusPasswordAction(private val focusPassword: FocusRequester) {
    operator fun invoke(scope: KeyboardActionScope) = focusPassword.requestFocus()
}
