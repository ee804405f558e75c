package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState

internal class DisplayScreenDisposeEffect(
    private val frameSnapshotDelegate: MutableState<com.melvozo.vncviewer.FrameSnapshot?>,
    private val pendingBitmapDelegate: MutableState<android.graphics.Bitmap?>
) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * Clears both held values when the effect leaves composition, so no stale frame or bitmap
     * remains.
     */
    override fun dispose() {
        frameSnapshotDelegate.value = null
        pendingBitmapDelegate.value = null
    }
}
