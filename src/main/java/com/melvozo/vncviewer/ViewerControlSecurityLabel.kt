/*
 * Renders the connection-status line, putting a fixed prefix before the given security text in
 * medium-weight, large body type.
 */
package com.melvozo.vncviewer

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun ViewerControlSecurityLabel(securityText: String) {
	Text(
		text = "连接状态：$securityText",
		style = MaterialTheme.typography.bodyLarge,
		fontWeight = FontWeight.Medium
	)
}
