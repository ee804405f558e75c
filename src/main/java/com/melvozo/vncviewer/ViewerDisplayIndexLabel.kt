/*
 * Shows a screen label numbered from one, so index 0 displays as screen 1.
 */
package com.melvozo.vncviewer

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ViewerDisplayIndexLabel(index: Int) {
	Text(
		text = "屏幕 ${index + 1}",
		style = MaterialTheme.typography.bodyMedium
	)
}
