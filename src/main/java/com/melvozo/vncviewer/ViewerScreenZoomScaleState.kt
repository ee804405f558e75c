/*
 * Each call returns a fresh Compose float state for zoom scale, starting at 1.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ViewerScreenZoomScaleState : () -> MutableState<Float> {
    override fun invoke(): MutableState<Float> = mutableStateOf(1f)
}
