/*
 * Label that reads "save password: on" or "off", according to the storePassword value it was built
 * with.
 */
package com.melvozo.vncviewer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ConnectionStorePasswordLabel(private val storePassword: Boolean) {
    @Composable
    operator fun invoke() {
        Text(text = if (storePassword) "保存密码：开" else "保存密码：关")
    }
}
