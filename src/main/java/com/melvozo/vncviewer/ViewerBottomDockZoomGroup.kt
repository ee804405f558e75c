/*
 * Lays out the zoom row of the bottom dock, with zoom out, a quick-zoom button labelled with the
 * scale, zoom in, and an optional screen entry.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.Composable

@Composable
internal fun ViewerBottomDockZoomGroup(onZoomOut: () -> Unit, zoomScale: Float, onQuickZoom: () -> Unit, onZoomIn: () -> Unit, showDisplayEntry: Boolean, onShowDisplay: () -> Unit) {
	ViewerChromeButton("缩小", onClick = onZoomOut)
	// Selected only above 1.05, so 1.04 reads as unzoomed while 1.1 lights up.
	ViewerChromeButton(
		label = "倍率 ${getZoomButtonLabel(zoomScale)}",
		onClick = onQuickZoom,
		selected = zoomScale > 1.05f
	)
	ViewerChromeButton("放大", onClick = onZoomIn)
	if (showDisplayEntry) {
		ViewerChromeButton("屏幕", onClick = onShowDisplay)
	}
}
