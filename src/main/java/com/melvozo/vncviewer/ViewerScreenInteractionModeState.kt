/*
 * Each call returns a new Compose state holding a ViewerInteractionMode, starting in the Control
 * mode.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ViewerScreenInteractionModeState : () -> MutableState<ViewerInteractionMode> {
    override fun invoke(): MutableState<ViewerInteractionMode> = mutableStateOf(ViewerInteractionMode.Control)
}
