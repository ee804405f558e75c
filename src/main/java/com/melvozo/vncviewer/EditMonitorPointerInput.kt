/*
 * A suspending pointer loop lets the user move or resize one of the editable rectangles, working
 * in remote-frame pixel coordinates. A Press picks the nearest grab point and records the chosen
 * index in editMonitorDragIndex. The press point, the handle code and the rect's original edges go
 * into ViewerInputState fields that serve here as scratch storage. Each Move rebuilds the rect
 * from those saved values plus the total delta since the press, clamps it and publishes a new
 * list. A Release rounds the rect with MonitorLayoutHelper and resets the index to -1.
 */
package com.melvozo.vncviewer

import android.graphics.Rect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.IntSize
import kotlin.math.hypot
import kotlin.math.max

internal suspend fun AwaitPointerEventScope.handleEditMonitorPointerInput(
    placement: RemoteFramePlacement, zoomState: ViewerZoomState,
    frameSize: IntSize, inputState: ViewerInputState,
    editMonitorsRects: MutableState<List<Rect>>,
    editMonitorDragIndex: MutableIntState
) {
    // The loop never returns on its own; it ends only when the enclosing pointer-input coroutine
    // is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        // Only the first pointer change is tracked, so multi-touch gestures act on the first
        // pointer alone.
        val change = event.changes.firstOrNull() ?: continue
        val x = change.position.x
        val y = change.position.y
        // A point that maps outside the remote frame is skipped without being consumed, whatever
        // the event type.
        val remote = placement.mapToRemote(x, y, zoomState) ?: continue
        when (event.type) {
            PointerEventType.Press -> {
                // The tolerance scales with frame width but never drops below 24: a width of 1920
                // gives 38.4, and a width of 800 gives 24.
                val grabTolerance = max(24f, frameSize.width * 0.02f)
                var bestIndex = -1; var bestHandle = 0; var bestDist = Float.MAX_VALUE
                // Handle codes: 1 = whole rect (center), 2..5 = top-left, top-right, bottom-left, bottom-right corners
                editMonitorsRects.value.forEachIndexed { index, rect ->
                    val centerX = rect.left + rect.width() / 2f; val centerY = rect.top + rect.height() / 2f
                    val centerDist = hypot((remote.first - centerX).toDouble(), (remote.second - centerY).toDouble()).toFloat()
                    // The center may be grabbed from twice as far as a corner. Corners are tested
                    // afterwards with a strict less-than against bestDist, so a nearer corner
                    // replaces the center. Across rects the nearest candidate wins, and on a tie
                    // the earlier index is kept.
                    if (centerDist < grabTolerance * 2f && centerDist < bestDist) { bestDist = centerDist; bestIndex = index; bestHandle = 1 }
                    val handles = listOf(
                        Triple(2, rect.left.toFloat(), rect.top.toFloat()), Triple(3, rect.right.toFloat(), rect.top.toFloat()),
                        Triple(4, rect.left.toFloat(), rect.bottom.toFloat()), Triple(5, rect.right.toFloat(), rect.bottom.toFloat())
                    )
                    handles.forEach { (handleIndex, handleX, handleY) ->
                        val handleDist = hypot((remote.first - handleX).toDouble(), (remote.second - handleY).toDouble()).toFloat()
                        if (handleDist < grabTolerance && handleDist < bestDist) { bestDist = handleDist; bestIndex = index; bestHandle = handleIndex }
                    }
                }
                if (bestIndex >= 0) {
                    // The original edges are saved so that Move can recompute from them each time.
                    // Adding each step's delta to the already-moved rect would compound the
                    // offsets instead.
                    editMonitorDragIndex.intValue = bestIndex; inputState.touchStartX = remote.first.toFloat(); inputState.touchStartY = remote.second.toFloat()
                    inputState.pinchAnchorBaseX = bestHandle.toFloat(); inputState.touchScrollLastX = editMonitorsRects.value[bestIndex].left.toFloat()
                    inputState.touchScrollLastY = editMonitorsRects.value[bestIndex].top.toFloat(); inputState.touchScrollResidualY = editMonitorsRects.value[bestIndex].right.toFloat()
                    inputState.pinchStartDistance = editMonitorsRects.value[bestIndex].bottom.toFloat(); change.consume()
                }
            }
            PointerEventType.Move -> {
                val dragIndex = editMonitorDragIndex.intValue; if (dragIndex < 0) continue
                // The delta is measured from the press point, not from the previous Move, and it
                // is truncated to Int.
                val deltaX = (remote.first - inputState.touchStartX).toInt(); val deltaY = (remote.second - inputState.touchStartY).toInt()
                val draggingRect = Rect(inputState.touchScrollLastX.toInt(), inputState.touchScrollLastY.toInt(), inputState.touchScrollResidualY.toInt(), inputState.pinchStartDistance.toInt())
                when (inputState.pinchAnchorBaseX.toInt()) {
                    // With handle 2 and a delta of (10, -5), the left edge moves right by 10 and
                    // the top edge up by 5, while the opposite corner stays fixed.
                    1 -> draggingRect.offset(deltaX, deltaY); 2 -> { draggingRect.left += deltaX; draggingRect.top += deltaY }
                    3 -> { draggingRect.right += deltaX; draggingRect.top += deltaY }; 4 -> { draggingRect.left += deltaX; draggingRect.bottom += deltaY }
                    5 -> { draggingRect.right += deltaX; draggingRect.bottom += deltaY }
                }
                // When clampManualMonitorRect returns null, this Move changes nothing and the rect
                // keeps its last accepted value.
                val clamped = MonitorLayoutHelper.clampManualMonitorRect(draggingRect, frameSize.width, frameSize.height)
                if (clamped != null) {
                    // A copied list is assigned instead of mutating in place, so the MutableState
                    // sees a new value and recomposes.
                    val updated = editMonitorsRects.value.toMutableList(); updated[dragIndex] = clamped
                    editMonitorsRects.value = updated
                }
                change.consume()
            }
            PointerEventType.Release -> {
                val dragIndex = editMonitorDragIndex.intValue; if (dragIndex < 0) continue
                val released = editMonitorsRects.value[dragIndex]
                // The rounding is also given the other rects and the frame size, so the final rect
                // is fitted against them.
                val rounded = MonitorLayoutHelper.roundManualMonitorRectToCommonSize(released, dragIndex, editMonitorsRects.value, frameSize.width, frameSize.height)
                val updated = editMonitorsRects.value.toMutableList(); updated[dragIndex] = rounded
                // Resetting to -1 makes later Move and Release events ignored until the next
                // successful Press.
                editMonitorsRects.value = updated; editMonitorDragIndex.intValue = -1; change.consume()
            }
        }
    }
}
