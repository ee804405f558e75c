/*
 * Text-field callback that writes each edit straight into the shared pending-text state.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState

internal class PendingTextChange(private val pendingText: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        pendingText.value = text
    }
}
