/*
 * Immutable form state for editing a connection, where every with* method returns a copy. While
 * SSH reuses desktop credentials, edits to the desktop user or password are mirrored into the SSH
 * config so both stay equal.
 */
package com.melvozo.vncviewer

import com.melvozo.vncviewer.model.SshConnectionConfig

/**
 * The defaults describe an empty new connection. touchScrollStep starts at 0, which
 * normalizeTouchScrollStep would raise to 1.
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
    val viewOnly: Boolean = false,
    val ssh: SshConnectionConfig = SshConnectionConfig()
) {
    /** 沿用桌面凭据时，SSH 账号随 VNC 账号一起变。 */
    fun withDesktopUser(user: String) = copy(
        user = user,
        ssh = if (ssh.reuseDesktopCredentials) ssh.copy(username = user) else ssh
    )

    /**
     * Password counterpart of withDesktopUser. It is mirrored into SSH only while
     * reuseDesktopCredentials is set.
     */
    fun withDesktopPassword(password: String) = copy(
        password = password,
        ssh = if (ssh.reuseDesktopCredentials) ssh.copy(password = password) else ssh
    )

    fun withSshEnabled(enabled: Boolean) = copy(ssh = ssh.copy(enabled = enabled))

    fun withSshAuthType(authType: Int) = copy(ssh = ssh.copy(authType = authType))

    /**
     * Turning reuse on copies the current desktop user and password into SSH at once, so later
     * mirrored edits start from equal values. Turning it off keeps the last copied values rather
     * than clearing them.
     */
    fun withSshDesktopReuse(reuse: Boolean) = copy(
        ssh = if (reuse) {
            ssh.copy(reuseDesktopCredentials = true, username = user, password = password)
        } else {
            ssh.copy(reuseDesktopCredentials = false)
        }
    )
}

/** 触控滚动步长限定在 1..10。 */
fun normalizeTouchScrollStep(step: Int): Int = step.coerceIn(1, 10)
