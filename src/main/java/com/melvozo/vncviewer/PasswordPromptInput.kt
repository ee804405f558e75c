/*
 * Stores typed password text into the pending prompt by copying the captured prompt, so all other
 * fields keep that snapshot's values.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState

internal class PasswordPromptInput(
    private val prompt: ConnectionPasswordPromptState,
    private val pendingPasswordPrompt: MutableState<ConnectionPasswordPromptState?>
) : (String) -> Unit {
    override fun invoke(password: String) {
        pendingPasswordPrompt.value = prompt.copy(password = password)
    }
}
