/*
 * Shows the given action label as plain text when invoked as a row's content.
 */
package com.melvozo.vncviewer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class EmptyStateActionLabel(private val actionLabel: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(actionLabel)
    }
}
