/*
 * Store-password toggle label that picks its on/off text from the captured prompt's flag, not from
 * live state.
 */
package com.melvozo.vncviewer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class StorePasswordLabel(private val prompt: ConnectionPasswordPromptState) {
    @Composable
    operator fun invoke() {
        Text(if (prompt.storePassword) "保存密码：开" else "保存密码：关")
    }
}
