package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState
import com.melvozo.vncviewer.data.ConnectionsRepository

class SystemSettingsEdgeClampLambda(private val repository: ConnectionsRepository, private val edgeClampEnabled: MutableState<Boolean>) : Function1<Boolean, Unit> {

	override fun invoke(p1: Boolean) {
				// UI state is set before persisting, and both always get the same value.
				edgeClampEnabled.value = p1
				repository.setEdgeClampEnabled(p1)
			}

}
