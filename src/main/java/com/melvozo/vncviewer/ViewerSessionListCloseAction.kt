/*
 * Callback that hides the session list by setting the shared visibility state to false.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState

class ViewerSessionListCloseAction(private val showSessionList: MutableState<Boolean>) : () -> Unit {

	override fun invoke() {
				showSessionList.value = false
			}

}
