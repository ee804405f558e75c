/*
 * Handles an edge-clamp toggle by writing the value into the shared Compose state, then passing
 * the same value to the repository.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState
import com.melvozo.vncviewer.data.ConnectionsRepository

class SystemSettingsEdgeClampLambda(private val repository: ConnectionsRepository, private val edgeClampEnabled: MutableState<Boolean>) : (Boolean) -> Unit {

	override fun invoke(enabled: Boolean) {
				edgeClampEnabled.value = enabled
				repository.setEdgeClampEnabled(enabled)
			}

}
