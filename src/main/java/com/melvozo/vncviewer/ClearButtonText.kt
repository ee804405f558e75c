/*
 * Supplies a fixed Chinese "clear" label as RowScope content, which fits Material 3 button slots.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ClearButtonText: @Composable RowScope.() -> Unit = {
    Text("清除")
}
