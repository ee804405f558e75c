/*
 * Flips store-password on a copy of the captured prompt, so calling one instance again sets the
 * same value rather than toggling back.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState

internal class StorePasswordToggleAction(
    private val prompt: ConnectionPasswordPromptState,
    private val pendingPasswordPrompt: MutableState<ConnectionPasswordPromptState?>
) : () -> Unit {
    override fun invoke() {
        pendingPasswordPrompt.value = prompt.copy(storePassword = !prompt.storePassword)
    }
}
