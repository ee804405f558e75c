/*
 * Button label that reads "connecting" while connecting is true and "connect" otherwise. The
 * RowScope is not used.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ConnectionConnectingLabel(private val connecting: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = if (connecting) "连接中..." else "连接")
    }
}
