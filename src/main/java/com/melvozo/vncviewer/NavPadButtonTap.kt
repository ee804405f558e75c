package com.melvozo.vncviewer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Clicks once on press, then repeats every 100 ms until the pointer is released or cancelled.
internal suspend fun AwaitPointerEventScope.awaitNavPadTap(currentOnClick: State<() -> Unit>) {
    // The press still counts when another handler has already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    currentOnClick.value()
    var running = true
    val job = CoroutineScope(Dispatchers.Main).launch {
        while (running) {
            delay(100)
            // Checked again after the delay so a release during the wait adds no extra click.
            if (running) {
                currentOnClick.value()
            }
        }
    }
    // The repeat also ends when the gesture is cancelled while held, e.g. when the pad leaves the screen.
    try {
        waitForUpOrCancellation()
    } finally {
        running = false
        job.cancel()
    }
}
