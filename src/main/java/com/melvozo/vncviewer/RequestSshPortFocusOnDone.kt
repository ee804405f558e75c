/*
 * Does the same as RequestSshPortFocus: each call asks the held FocusRequester for the SSH port
 * field to take focus.
 */
package com.melvozo.vncviewer

import androidx.compose.ui.focus.FocusRequester

internal class RequestSshPortFocusOnDone(
    private val focusSshPort: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        focusSshPort.requestFocus()
    }
}
