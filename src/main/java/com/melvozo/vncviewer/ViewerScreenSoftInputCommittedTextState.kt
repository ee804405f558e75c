/*
 * Each call creates a new Compose string state whose initial text is one space.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ViewerScreenSoftInputCommittedTextState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(" ")
}
