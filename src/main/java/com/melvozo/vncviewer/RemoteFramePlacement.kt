/*
 * Maps a point in the local view to a pixel of the remote frame: mapToRemote first undoes zoom and
 * pan through toBaseViewerPoint, then removes the frame offset and scales by frameSize over
 * drawSize.
 */
package com.melvozo.vncviewer

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * 远端画面在本地视图中的布局与坐标映射。
 */
internal data class RemoteFramePlacement(
    val drawSize: IntSize = IntSize.Zero,
    val offset: IntOffset = IntOffset.Zero,
    val frameSize: IntSize = IntSize.Zero,
    val viewerSize: IntSize = IntSize.Zero
) {
    /**
     * 视图（含缩放）坐标换算到基准画面的坐标。
     *
     * @param x View 坐标 x。
     * @param y View 坐标 y。
     * @param zoomState 当前缩放状态。
     * @return 基准坐标；scale<=1 时为扣除平移后的坐标，scale>1 时为以视图中心为定点的逆缩放坐标。
     */
    fun toBaseViewerPoint(x: Float, y: Float, zoomState: ViewerZoomState): Pair<Float, Float> {
        // When canUseZoomViewer rejects this placement, the point comes back unchanged and
        // zoomState is ignored.
        if (!canUseZoomViewer(this)) {
            return x to y
        }
        // At scale 1 or below only the pan offsets are removed, with no division by scale.
        if (zoomState.scale <= 1f) {
            return (x - zoomState.offsetX) to (y - zoomState.offsetY)
        }
        // Inverts a zoom about the center: center x 500, scale 2, offsetX 0 and view x 700 give
        // 500 + 200 / 2 = 600.
        val (cx, cy) = getViewerCenter(this)
        return (cx + (x - cx - zoomState.offsetX) / zoomState.scale) to (cy + (y - cy - zoomState.offsetY) / zoomState.scale)
    }

    /**
     * 将本地 View 坐标转换为远端像素坐标。
     *
     * @param x 点击 X。
     * @param y 点击 Y。
     * @param zoomState 当前缩放状态。
     * @param edgeClampEnabled true 时落在画布外坐标会吸附到画布最近边缘；false 时返回 null。
     * @return 远端像素坐标；非法时返回 null。
     */
    fun mapToRemote(
        x: Float,
        y: Float,
        zoomState: ViewerZoomState,
        edgeClampEnabled: Boolean = true
    ): Pair<Int, Int>? {
        // Empty draw or frame sizes would divide by zero below, so the result is null.
        if (drawSize.width <= 0 || drawSize.height <= 0 || frameSize.width <= 0 || frameSize.height <= 0) {
            return null
        }
        val (baseX, baseY) = toBaseViewerPoint(x, y, zoomState)
        val normalizedX = baseX - offset.x
        val normalizedY = baseY - offset.y
        if (!edgeClampEnabled) {
            if (normalizedX < 0f || normalizedY < 0f || normalizedX > drawSize.width || normalizedY > drawSize.height) {
                return null
            }
        }
        val clampedX = normalizedX.coerceIn(0f, drawSize.width.toFloat())
        val clampedY = normalizedY.coerceIn(0f, drawSize.height.toFloat())
        // With draw width 500 and frame width 1000, clampedX 250 gives 500, and clampedX 500 gives
        // 1000, which is clamped to the last pixel, 999.
        val remoteX = ((clampedX / drawSize.width) * frameSize.width.toFloat()).toInt()
            .coerceIn(0, frameSize.width - 1)
        val remoteY = ((clampedY / drawSize.height) * frameSize.height.toFloat()).toInt()
            .coerceIn(0, frameSize.height - 1)
        return remoteX to remoteY
    }
}
