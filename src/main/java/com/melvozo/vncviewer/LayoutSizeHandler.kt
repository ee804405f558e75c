/*
 * Size-change callback that records the new window size and then, if a frame exists and the
 * framebuffer size is positive, recomputes the frame layout and stores it in a copied snapshot.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class LayoutSizeHandler(
    private val windowW: MutableIntState,
    private val windowH: MutableIntState,
    private val frameSnapshot: MutableState<FrameSnapshot?>,
    private val fbW: MutableIntState,
    private val fbH: MutableIntState,
    private val monitorRect: MutableState<SharedViewerRect?>
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
    // Clamped to 1 so a zero-size pass never stores a zero dimension; for example 0x300 becomes
    // 1x300.
    val w = size.width.coerceAtLeast(1)
    val h = size.height.coerceAtLeast(1)
    windowW.intValue = w
    windowH.intValue = h
    // The window size is stored even when there is no frame yet.
    val currentFrame = frameSnapshot.value ?: return
    if (fbW.intValue <= 0 || fbH.intValue <= 0) return
    val nextLayout = computeIntLayout(
        rect = monitorRect.value,
        windowW = w,
        windowH = h,
        frameW = fbW.intValue,
        frameH = fbH.intValue
    )
    frameSnapshot.value = currentFrame.copy(layout = nextLayout)
    }
}
