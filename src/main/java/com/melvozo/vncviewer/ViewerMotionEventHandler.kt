/*
 * MotionEvents are forwarded to handleViewerMotionEvent. Placement, scroll step, input state,
 * interaction mode, zoom state and zoom updater are read from State holders on every event, so a
 * long-lived handler uses current values rather than those captured when it was built.
 */
package com.melvozo.vncviewer

import android.view.MotionEvent
import androidx.compose.runtime.State

internal class ViewerMotionEventHandler(
    private val latestPlacement: State<RemoteFramePlacement>,
    private val session: ViewerSession,
    private val latestTouchScrollStep: State<Int>,
    private val latestInputState: State<ViewerInputState>,
    private val latestInteractionMode: State<ViewerInteractionMode>,
    private val latestZoomState: State<ViewerZoomState>,
    private val latestUpdateZoomState: State<(ViewerZoomState) -> Unit>,
    private val edgeClampEnabled: Boolean
) : (MotionEvent) -> Boolean {
    override fun invoke(event: MotionEvent): Boolean {
        // The Boolean from handleViewerMotionEvent is returned unchanged, and edgeClampEnabled
        // stays fixed for this handler's life.
        return handleViewerMotionEvent(
            event = event,
            placement = latestPlacement.value,
            session = session,
            touchScrollStep = latestTouchScrollStep.value,
            inputState = latestInputState.value,
            sessionInteractionMode = latestInteractionMode.value,
            zoomState = latestZoomState.value,
            onUpdateZoomState = latestUpdateZoomState.value,
            edgeClampEnabled = edgeClampEnabled
        )
    }
}
