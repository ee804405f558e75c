/*
 * Each emission from an Int flow is treated only as a trigger; its value is ignored.
 */
package com.melvozo.vncviewer

import android.widget.ImageView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class FrameBitmapCollector(
    private val frameImageView: MutableState<ImageView?>,
    private val session: ViewerSession
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val imageView = frameImageView.value
        val bitmap = session.bitmap
        // The session's current bitmap is pushed to the ImageView only when both exist and the
        // bitmap has not been recycled.
        if (imageView != null && bitmap != null && !bitmap.isRecycled) {
            imageView.setImageBitmap(bitmap)
        }
    }
}
