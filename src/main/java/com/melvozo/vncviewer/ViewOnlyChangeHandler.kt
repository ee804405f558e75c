/*
 * Reports the Boolean view-only value as a copy of the captured state with only viewOnly changed,
 * through onStateChange.
 */
package com.melvozo.vncviewer

internal class ViewOnlyChangeHandler(
    private val onStateChange: (EditConnectionState) -> Unit,
    private val state: EditConnectionState,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onStateChange(
            state.copy(viewOnly = checked),
        )
    }
}
