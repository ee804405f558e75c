/*
 * Ties a named window to a session, monitor index and title.
 */
package com.melvozo.vncviewer

data class ViewerWindowBinding(
    val windowName: String,
    val sessionId: String,
    val monitorIndex: Int,
    val title: String
)
