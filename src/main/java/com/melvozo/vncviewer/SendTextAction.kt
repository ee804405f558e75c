/*
 * Sends the pending text to the viewer session, then clears it and closes the dialog so the next
 * opening starts empty.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState

internal class SendTextAction(
    private val viewerSession: ViewerSession,
    private val pendingText: MutableState<String>,
    private val sendTextDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewerSession.sendText(pendingText.value)
        pendingText.value = ""
        sendTextDialog.value = false
    }
}
