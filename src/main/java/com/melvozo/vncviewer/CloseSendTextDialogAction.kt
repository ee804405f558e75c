/*
 * Hides the send-text dialog by setting the shared flag to false, leaving the pending text
 * untouched.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState

internal class CloseSendTextDialogAction(private val sendTextDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        sendTextDialog.value = false
    }
}
