/*
 * Compose effect cleanup that releases the held frame snapshot and pending bitmap by setting both
 * states to null when the effect is disposed.
 */
package com.melvozo.vncviewer

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class DisplayScreenDisposeEffect(
    private val frameSnapshot: MutableState<FrameSnapshot?>,
    private val pendingBitmap: MutableState<Bitmap?>
) : DisposableEffectResult {
    override fun dispose() {
        frameSnapshot.value = null
        pendingBitmap.value = null
    }
}
