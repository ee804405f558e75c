/*
 * Pairs one frame image with the integer layout used to draw it.
 */
package com.melvozo.vncviewer

import androidx.compose.ui.graphics.ImageBitmap

internal data class FrameSnapshot(
    val image: ImageBitmap,
    val layout: IntLayout
)
