/*
 * Shows an example address hint. When SSH is enabled, it adds that this address is used whenever
 * no separate target is given.
 */
package com.melvozo.vncviewer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BasicEditConnectionHint(private val state: EditConnectionState) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (state.ssh.enabled) {
                "例如 192.168.1.2:5900；不单独指定目标时会使用这里"
            } else {
                "例如 192.168.1.2:5900"
            },
        )
    }
}
