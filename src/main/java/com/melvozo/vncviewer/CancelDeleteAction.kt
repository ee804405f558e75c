/*
 * Invoking this action only resets the pending-delete state to null, so no connection is removed
 * and the list stays unchanged.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState

import com.melvozo.vncviewer.model.ConnectionItem

internal class CancelDeleteAction(private val pendingDeleteConnection: MutableState<ConnectionItem?>) : () -> Unit {
    override fun invoke() {
        pendingDeleteConnection.value = null
    }
}
