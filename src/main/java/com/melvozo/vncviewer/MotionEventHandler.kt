/*
 * Touch callback for the remote display that builds a mapper and a pointer sender from the latest
 * state. It tests whether the event lies outside the drawn frame and passes it to
 * handleViewerMouseEvent, deferring the send when clamping is on and the point is outside.
 */
package com.melvozo.vncviewer

import android.view.MotionEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class MotionEventHandler(
    private val latestLayout: State<IntLayout>,
    private val latestLastSentX: State<Int>,
    private val latestLastSentY: State<Int>,
    private val latestEdgeClampEnabled: State<Boolean>,
    private val sessionId: String,
    private val store: ViewerMultiWindowStore,
    private val connected: MutableState<Boolean>,
    private val lastSentX: MutableIntState,
    private val lastSentY: MutableIntState,
    private val lastSentMask: MutableIntState,
) : (MotionEvent) -> Boolean {
    override fun invoke(event: MotionEvent): Boolean {
    // The layout is read once so the bounds test and the mapper use the same value.
    val currentLayout = latestLayout.value
    val mapper = TouchPointMapper(currentLayout, latestEdgeClampEnabled)
    val sender = ViewerPointerSender(
        sessionId = sessionId,
        store = store,
        connected = connected,
        lastSentX = lastSentX,
        lastSentY = lastSentY,
        lastSentMask = lastSentMask,
        lastX = latestLastSentX.value,
        lastY = latestLastSentY.value
    )
    val outsideRemoteArea = run {
        val touchX = event.x - currentLayout.dstX
        val touchY = event.y - currentLayout.dstY
        // The bounds are half-open: with dstX=10 and dstW=100, x=110 gives touchX=100, which is
        // outside, while x=109.5 is inside.
        touchX < 0f || touchY < 0f || touchX >= currentLayout.dstW || touchY >= currentLayout.dstH
    }
    // Events outside the drawn frame are only handled when edge clamping is on.
    if (outsideRemoteArea && !latestEdgeClampEnabled.value) return false
    // The result is whatever handleViewerMouseEvent reports for the event.
    return handleViewerMouseEvent(
        event = event,
        mapper = mapper,
        sender = sender,
        deferSend = latestEdgeClampEnabled.value && outsideRemoteArea
    )
    }
}
