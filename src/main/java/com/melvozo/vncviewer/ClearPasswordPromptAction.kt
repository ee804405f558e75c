/*
 * Dismisses the pending password prompt by setting the shared prompt state to null.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState

internal class ClearPasswordPromptAction(
    private val pendingPasswordPrompt: MutableState<ConnectionPasswordPromptState?>
) : () -> Unit {
    override fun invoke() {
        pendingPasswordPrompt.value = null
    }
}
