/*
 * Lays out the mode row of the viewer's bottom dock. It has two mode buttons, exactly one of which
 * is selected, plus keyboard, navigation-pad and More buttons, each forwarding to a caller
 * callback.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.Composable

@Composable
internal fun ViewerBottomDockModeGroup(interactionMode: ViewerInteractionMode, onSetControl: () -> Unit, onSetInspect: () -> Unit, onShowKeyboard: () -> Unit, showNavigationPad: Boolean, onToggleNavigationPad: (Boolean) -> Unit, onShowMore: () -> Unit) {
	ViewerChromeButton(
		label = "控制模式",
		onClick = onSetControl,
		selected = interactionMode == ViewerInteractionMode.Control
	)
	ViewerChromeButton(
		label = "查看模式",
		onClick = onSetInspect,
		selected = interactionMode == ViewerInteractionMode.Inspect
	)
	ViewerChromeButton("键盘", onClick = onShowKeyboard)
	// The caller owns the flag, and this button sends its negation, so a tap while the pad shows
	// sends false.
	ViewerChromeButton(
		label = "导航",
		onClick = { onToggleNavigationPad(!showNavigationPad) },
		selected = showNavigationPad
	)
	ViewerChromeButton("更多", onClick = onShowMore)
}
