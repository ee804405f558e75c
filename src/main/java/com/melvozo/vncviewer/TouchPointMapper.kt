/*
 * PointMapper that converts view coordinates with a fixed layout and reads the edge-clamp flag on
 * each call.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.State

internal class TouchPointMapper(
    private val layout: IntLayout,
    private val latestEdgeClampEnabled: State<Boolean>
) : PointMapper {
    override fun mapToRemote(x: Float, y: Float): Pair<Int, Int> {
        return mapTouchToRemote(x, y, layout, latestEdgeClampEnabled.value)
    }
}
