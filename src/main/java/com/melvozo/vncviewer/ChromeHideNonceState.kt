/*
 * Each invoke creates a new Compose int state that starts at 0.
 */
package com.melvozo.vncviewer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object ChromeHideNonceState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
