/*
 * On error the message is shown as a toast, and onBack runs only when the session's
 * multiWindowSessionId is blank.
 */
package com.melvozo.vncviewer

internal class ViewerErrorHandler(
    private val onShowToast: (String) -> Unit,
    private val session: ViewerSession,
    private val onBack: () -> Unit
) : (String) -> Unit {
    override fun invoke(errMsg: String) {
        onShowToast(errMsg)
        if (session.multiWindowSessionId.isBlank()) onBack()
    }
}
