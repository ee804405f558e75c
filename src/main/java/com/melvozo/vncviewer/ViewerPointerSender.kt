/*
 * ViewerMouseEventSender bound to one session that forwards scroll and pointer sends to
 * safeSendScrollAt and safeSendPointer.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ViewerPointerSender(
    private val sessionId: String,
    private val store: ViewerMultiWindowStore,
    private val connected: MutableState<Boolean>,
    private val lastSentX: MutableIntState,
    private val lastSentY: MutableIntState,
    private val lastSentMask: MutableIntState,
    private val lastX: Int,
    private val lastY: Int
) : ViewerMouseEventSender {
    override fun sendScrollAt(x: Int, y: Int, buttonMask: Int, restoreMask: Int, pulses: Int) {
        safeSendScrollAt(
            sessionId,
            store,
            connected,
            x,
            y,
            buttonMask,
            restoreMask,
            pulses
        )
    }

    /**
     * Only pointer sends receive the last-sent x, y and mask states; scroll sends do not.
     */
    override fun sendPointer(x: Int, y: Int, buttonMask: Int) {
        safeSendPointer(
            sessionId,
            store,
            connected,
            lastSentX,
            lastSentY,
            lastSentMask,
            x,
            y,
            buttonMask
        )
    }
    /**
     * Returns the values captured at construction rather than the live lastSentX and lastSentY
     * states, so sends made through this instance leave these values unchanged.
     */
    override val lastPointerX: Int get() = lastX
    override val lastPointerY: Int get() = lastY
}
