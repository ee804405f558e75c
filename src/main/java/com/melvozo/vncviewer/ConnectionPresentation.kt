/*
 * Display text for a connection's route, mode, VNC target and path, plus optional SSH server
 * details.
 */
package com.melvozo.vncviewer

data class ConnectionPresentation(
    val routeLabel: String,
    val modeTitle: String,
    val modeDescription: String,
    val vncTarget: String,
    val sshServer: String = "",
    val pathSummary: String,
    val usesSsh: Boolean = false,
)
