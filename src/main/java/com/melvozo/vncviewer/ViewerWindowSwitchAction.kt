/*
 * Handles a tap on an open viewer window in the session list, and the list closes on every path.
 */
package com.melvozo.vncviewer

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ViewerWindowSwitchAction(private val windowInfo: OpenViewerWindow, private val context: Context, private val onShowToast: (String) -> Unit, private val showSessionList: MutableState<Boolean>) : () -> Unit {

	override fun invoke() {
			if (windowInfo.isCurrent) {
				showSessionList.value = false
				return
			}
			// When moveToViewerWindow returns false, a failure toast is shown, but the list still
			// closes.
			if (!moveToViewerWindow(context, windowInfo.taskId)) {
				onShowToast("切换失败，请从最近任务中打开")
			}
			showSessionList.value = false
		}

}
