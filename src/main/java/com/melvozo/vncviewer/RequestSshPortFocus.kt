/*
 * Acts as a no-argument callback that asks the held FocusRequester to move Compose focus to the
 * SSH port field.
 */
package com.melvozo.vncviewer

import androidx.compose.ui.focus.FocusRequester

internal class RequestSshPortFocus(
    private val focusSshPort: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        focusSshPort.requestFocus()
    }
}
