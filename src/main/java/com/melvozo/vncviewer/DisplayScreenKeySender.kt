/*
 * Binds the KeySender interface to one session, passing each key event with the store and
 * connection state to safeSendKey.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState

internal class DisplayScreenKeySender(
    private val sessionId: String,
    private val store: ViewerMultiWindowStore,
    private val connectedState: MutableState<Boolean>
) : KeySender {
    override fun sendKey(keysym: Int, down: Boolean) {
        safeSendKey(sessionId, store, connectedState, keysym, down)
    }
}
