/*
 * Draws one captured frame by wrapping a FrameSnapshot as a DrawScope lambda that copies the
 * layout's source rectangle of the image into its destination rectangle.
 */
package com.melvozo.vncviewer

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

internal class DisplayScreenFrameDraw(
    private val snap: FrameSnapshot
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // drawImage scales the source region to the destination size, so any cropping or zoom is
        // decided when the IntLayout is built, not here.
        canvas.drawImage(
            image = snap.image,
            srcOffset = IntOffset(snap.layout.srcX, snap.layout.srcY),
            srcSize = IntSize(snap.layout.srcW, snap.layout.srcH),
            dstOffset = IntOffset(snap.layout.dstX, snap.layout.dstY),
            dstSize = IntSize(snap.layout.dstW, snap.layout.dstH)
        )
    }
}
