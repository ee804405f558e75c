package com.melvozo.vncviewer

import com.melvozo.vncviewer.model.SshConnectionConfig

/**
 * Every field has a default, so an empty form needs no arguments; storePassword starts true.
 */
internal data class EditConnectionState(
    val id: String = "",
    val name: String = "",
    val address: String = "",
    val user: String = "",
    val password: String = "",
    val storePassword: Boolean = true,
    val touchScrollStep: Int = 0,
    val macMode: Boolean = false,
    val ssh: SshConnectionConfig = SshConnectionConfig()
)
