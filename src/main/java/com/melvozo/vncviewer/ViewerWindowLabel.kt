/*
 * Shows an open viewer window's title-and-host label and appends a current marker when isCurrent
 * is true.
 */
package com.melvozo.vncviewer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ViewerWindowLabel(windowInfo: OpenViewerWindow) {
	Text(
		text = if (windowInfo.isCurrent) {
			"${buildViewerWindowLabel(windowInfo.title, windowInfo.host)}（当前）"
		} else {
			buildViewerWindowLabel(windowInfo.title, windowInfo.host)
		}
	)
}
