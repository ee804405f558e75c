/*
 * Carries the session, monitor index, title and Mac-mode flag for one display.
 */
package com.melvozo.vncviewer

data class DisplayLaunchParams(
    val sessionId: String,
    val monitorIndex: Int,
    val title: String,
    val macMode: Boolean = false
)
