/*
 * Each call returns a fresh Compose float state for horizontal zoom offset, starting at 0.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ViewerScreenZoomOffsetXState : () -> MutableState<Float> {
    override fun invoke(): MutableState<Float> = mutableStateOf(0f)
}
