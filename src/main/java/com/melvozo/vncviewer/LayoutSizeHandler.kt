package com.melvozo.vncviewer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class LayoutSizeHandler(
    private val windowWDelegate: MutableIntState,
    private val windowHDelegate: MutableIntState,
    private val frameSnapshotDelegate: MutableState<com.melvozo.vncviewer.FrameSnapshot?>,
    private val fbWDelegate: MutableIntState,
    private val fbHDelegate: MutableIntState,
    private val monitorRectDelegate: MutableState<com.melvozo.vncviewer.SharedViewerRect?>
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
    // Zero or negative sizes become 1, so the stored window size is always positive.
    val w = size.width.coerceAtLeast(1)
    val h = size.height.coerceAtLeast(1)
    windowWDelegate.intValue = w
    windowHDelegate.intValue = h
    // Without a frame or a positive framebuffer size, only the window size is stored and the
    // layout is left unchanged.
    val currentFrame = frameSnapshotDelegate.value ?: return
    if (fbWDelegate.intValue <= 0 || fbHDelegate.intValue <= 0) return
    val nextLayout = com.melvozo.vncviewer.computeIntLayout(
        rect = monitorRectDelegate.value,
        windowW = w,
        windowH = h,
        frameW = fbWDelegate.intValue,
        frameH = fbHDelegate.intValue
    )
    frameSnapshotDelegate.value = currentFrame.copy(layout = nextLayout)
    }
}
