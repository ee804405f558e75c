/*
 * Toasts the session's last error, or a fallback when it is blank, then finishes the activity if
 * one is given.
 */
package com.melvozo.vncviewer

import android.app.Activity

internal suspend fun reportConnectFailure(
    showToast: (String) -> Unit,
    viewerSession: ViewerSession,
    activity: Activity?
) {
    val failureMessage = viewerSession.lastError.ifBlank { "连接失败" }
    showToast(failureMessage)
    activity?.finish()
}
