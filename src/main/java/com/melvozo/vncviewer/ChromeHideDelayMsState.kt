/*
 * Each invoke creates a new Compose state that holds the Long value 2200.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ChromeHideDelayMsState : () -> MutableState<Long> {
    override fun invoke(): MutableState<Long> = mutableStateOf(2200L)
}
