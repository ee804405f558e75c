/*
 * Shows the fullscreen menu label, offering to exit when fullscreen is true and to enter
 * otherwise.
 */
package com.melvozo.vncviewer

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ViewerControlFullscreenLabel(fullscreen: Boolean) {
	Text(
		text = if (fullscreen) "退出全屏" else "进入全屏",
		style = MaterialTheme.typography.bodyMedium
	)
}
