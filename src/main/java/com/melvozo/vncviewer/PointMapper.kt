package com.melvozo.vncviewer

/**
 * Maps a view point to its zoomed position around the viewer center.
 */
internal class ZoomPointMapper(private val placement: RemoteFramePlacement, private val zoomState: ViewerZoomState) : (Float, Float) -> Pair<Float, Float> {
    override fun invoke(x: Float, y: Float): Pair<Float, Float> {
        // Without zoom, or at scale 1 or below, points pass through unchanged.
        if (!canUseZoomViewer(placement) || zoomState.scale <= 1f) return Pair(x, y)
        val (centerX, centerY) = getViewerCenter(placement)
        // With center 500, x 600, scale 2 and offset 10, the result is 500 + 100 × 2 + 10 = 710.
        return Pair(centerX + (x - centerX) * zoomState.scale + zoomState.offsetX, centerY + (y - centerY) * zoomState.scale + zoomState.offsetY)
    }
}

/**
 * 将 View 坐标映射为远端像素坐标。
 */
interface PointMapper {
    /**
     * 转换指定 View 坐标为远端坐标。
     *
     * @param x View 横坐标。
     * @param y View 纵坐标。
     * @return 远端坐标对。
     */
    fun mapToRemote(x: Float, y: Float): Pair<Int, Int>
}
