/*
 * Shows 隐藏 (hide) while the shared state says the password is visible and 显示 (show) while it is
 * hidden.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PasswordVisibilityLabel(passwordVisible: MutableState<Boolean>) {
    Text(if (passwordVisible.value) "隐藏" else "显示")
}
