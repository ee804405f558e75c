/*
 * Callback that hands its captured monitor rectangle to the selection handler when invoked.
 */
package com.melvozo.vncviewer

import android.graphics.Rect

class ViewerDisplayMonitorSelectAction(private val onSelectMonitor: (Rect) -> Unit, private val rect: Rect) : () -> Unit {

	override fun invoke() {
				onSelectMonitor(rect)
			}

}
