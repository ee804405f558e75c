/*
 * Keyboard action that ignores its scope and requests focus on focusUser, which must be attached
 * when it fires.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal class BasicEditConnectionFocusUserAction(private val focusUser: FocusRequester) {
    operator fun invoke(scope: KeyboardActionScope) = focusUser.requestFocus()
}
