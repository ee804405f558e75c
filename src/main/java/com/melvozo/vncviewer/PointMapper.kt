package com.melvozo.vncviewer

/**
 * Maps a view point to its zoomed position around the viewer center.
 */
internal class PointMapper(private val placement: RemoteFramePlacement, private val zoomState: ViewerZoomState) : (Float, Float) -> Pair<Float, Float> {
    override fun invoke(x: Float, y: Float): Pair<Float, Float> {
        // Without zoom, or at scale 1 or below, points pass through unchanged.
        if (!canUseZoomViewer(placement) || zoomState.scale <= 1f) return Pair(x, y)
        val center = getViewerCenter(placement); val centerX = center.first; val centerY = center.second
        // With center 500, x 600, scale 2 and offset 10, the result is 500 + 100 × 2 + 10 = 710.
        return Pair(centerX + (x - centerX) * zoomState.scale + zoomState.offsetX, centerY + (y - centerY) * zoomState.scale + zoomState.offsetY)
    }
}
