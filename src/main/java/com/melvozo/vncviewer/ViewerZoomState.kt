/*
 * Holds a viewer's zoom scale and pan offsets, which default to unzoomed and unshifted.
 */
package com.melvozo.vncviewer

internal data class ViewerZoomState(
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f
)
