package com.melvozo.vncviewer

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Runs once per touch gesture and turns it into remote pointer events. Mask 0 means no button
 * held, 1 the left button and 4 a right click.
 */
private suspend fun PointerInputScope.awaitDisplayGestures(
    latestLayout: State<IntLayout>,
    edgeClampEnabled: Boolean,
    frameThrottle: InteractFrameThrottle,
    isInteracting: MutableState<Boolean>,
    touchStartX: MutableFloatState,
    touchStartY: MutableFloatState,
    touchStartTs: MutableState<Long>,
    touchMoved: MutableState<Boolean>,
    touchDragging: MutableState<Boolean>,
    sessionId: String,
    store: ViewerMultiWindowStore,
    connected: MutableState<Boolean>,
    lastSentX: MutableIntState,
    lastSentY: MutableIntState,
    lastSentMask: MutableIntState,
    pendingBitmap: MutableState<Bitmap?>,
    monitorRect: MutableState<SharedViewerRect?>,
    windowW: MutableIntState,
    windowH: MutableIntState,
    fbW: MutableIntState,
    fbH: MutableIntState,
    frameSnapshot: MutableState<FrameSnapshot?>,
    pendingVersion: MutableIntState,
    frameVersion: MutableIntState,
) {
    awaitEachGesture {
        // requireUnconsumed = false lets a down that another handler already consumed still start
        // a gesture here.
        val down = awaitFirstDown(requireUnconsumed = false)
        val downX = down.position.x
        val downY = down.position.y
        // Only the bounds test uses this layout snapshot; each later toRemote call reads
        // latestLayout again.
        val initLayout = latestLayout.value
        val outside = downX < initLayout.dstX || downY < initLayout.dstY ||
            downX >= initLayout.dstX + initLayout.dstW ||
            downY >= initLayout.dstY + initLayout.dstH
        // Touches outside the image are ignored unless edge clamping is enabled.
        if (outside && !edgeClampEnabled) return@awaitEachGesture
        // A gesture started outside the image only moves the remote pointer, never presses.
        val clampedToImage = edgeClampEnabled && outside
        val remoteDown = toRemote(latestLayout, edgeClampEnabled, downX, downY)
        // Both Release paths below call endInteraction to pair with this call.
        beginInteraction(frameThrottle, isInteracting)
        touchStartX.floatValue = downX
        touchStartY.floatValue = downY
        touchStartTs.value = System.currentTimeMillis()
        touchMoved.value = false
        touchDragging.value = false
        // Mask 0 moves the remote pointer to the touch point without pressing a button.
        safeSendPointer(
            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
            remoteDown.first, remoteDown.second, 0,
        )
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull() ?: break
            when (event.type) {
                PointerEventType.Move -> {
                    val px = change.position.x
                    val py = change.position.y
                    if (clampedToImage) {
                        val r = toRemote(latestLayout, edgeClampEnabled, px, py)
                        safeSendPointer(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            r.first, r.second, 0,
                        )
                    } else {
                    // This is Manhattan distance, so moving 4 px across and 3 px down gives 7,
                    // which reaches the 6 px threshold.
                    val dragDistance = abs(px - touchStartX.floatValue) + abs(py - touchStartY.floatValue)
                    // Once set, touchMoved stays true for the rest of the gesture.
                    if (dragDistance >= 6f) touchMoved.value = true
                    // The press is sent at the down position, so the remote drag starts where the
                    // finger landed rather than where the threshold was crossed.
                    if (touchMoved.value && !touchDragging.value) {
                        touchDragging.value = true
                        val remoteStart = toRemote(
                            latestLayout, edgeClampEnabled, touchStartX.floatValue, touchStartY.floatValue,
                        )
                        safeSendPointer(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            remoteStart.first, remoteStart.second, 1,
                        )
                    }
                    val remote = toRemote(latestLayout, edgeClampEnabled, px, py)
                    safeSendPointer(
                        sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                        remote.first, remote.second, if (touchDragging.value) 1 else 0,
                    )
                    }
                }
                PointerEventType.Release -> {
                    val px = change.position.x
                    val py = change.position.y
                    val remote = toRemote(latestLayout, edgeClampEnabled, px, py)
                    // A gesture that started outside the image ends with a button-up move and
                    // never clicks.
                    if (clampedToImage) {
                        safeSendPointer(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            remote.first, remote.second, 0,
                        )
                        endInteraction(
                            frameThrottle, isInteracting, pendingBitmap, monitorRect, windowW, windowH,
                            fbW, fbH, frameSnapshot, pendingVersion, frameVersion,
                        )
                        break
                    }
                    // A still touch held between 351 and 500 ms sends neither click and falls
                    // through to a plain move with mask 0.
                    val elapsed = System.currentTimeMillis() - touchStartTs.value
                    // Short tap sends a left click, long press sends a right click (mask 4).
                    if (touchDragging.value) {
                        touchDragging.value = false
                        // Mask 0 releases the button held since the drag began.
                        safeSendPointer(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            remote.first, remote.second, 0,
                        )
                    } else if (!touchMoved.value && elapsed <= 350L) {
                        safeSendClick(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            remote.first, remote.second, 1,
                        )
                    } else if (!touchMoved.value && elapsed > 500L) {
                        safeSendClick(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            remote.first, remote.second, 4,
                        )
                    } else {
                        safeSendPointer(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            remote.first, remote.second, 0,
                        )
                    }
                    touchDragging.value = false
                    touchMoved.value = false
                    // This runs after the final pointer send, so the last button state goes out
                    // before the interaction ends.
                    endInteraction(
                        frameThrottle, isInteracting, pendingBitmap, monitorRect, windowW, windowH,
                        fbW, fbH, frameSnapshot, pendingVersion, frameVersion,
                    )
                    break
                }
                PointerEventType.Scroll -> {
                    // The scroll is consumed so other handlers don't get it, and nothing is sent
                    // to the remote.
                    change.consume()
                }
                PointerEventType.Exit -> {
                    // While dragging, the button stays held at the exit position instead of being
                    // released.
                    if (touchDragging.value && !clampedToImage) {
                        val px = change.position.x
                        val py = change.position.y
                        val r = toRemote(latestLayout, edgeClampEnabled, px, py)
                        safeSendPointer(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            r.first, r.second, 1,
                        )
                    }
                }
                else -> {}
            }
        }
    }
}
