/*
 * Normalizes the step with normalizeTouchScrollStep before forwarding it to the callback.
 */
package com.melvozo.vncviewer

internal class ConnectionTouchScrollStepChange(private val onTouchScrollStepChange: (Int) -> Unit) {
    operator fun invoke(step: Int) = onTouchScrollStepChange(normalizeTouchScrollStep(step))
}
