/*
 * Supplies a new Compose Boolean state that starts false; each invoke makes an independent one.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowAboutDialogState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
