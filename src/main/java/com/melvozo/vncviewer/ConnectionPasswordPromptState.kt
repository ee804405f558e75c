/*
 * Password prompt state for one connection; the password starts empty and storing it starts off.
 */
package com.melvozo.vncviewer

import com.melvozo.vncviewer.model.ConnectionItem

data class ConnectionPasswordPromptState(
    val connection: ConnectionItem,
    val password: String = "",
    val storePassword: Boolean = false
)
