/*
 * Passes the chosen step through normalizeTouchScrollStep before storing it as touchScrollStep in
 * a copied state and reporting that state.
 */
package com.melvozo.vncviewer

internal class TouchScrollStepChangeHandler(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (Int) -> Unit {
    override fun invoke(step: Int) {
        onStateChange(
            state.copy(touchScrollStep = normalizeTouchScrollStep(step)),
        )
    }
}
