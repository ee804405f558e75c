/*
 * Holds the editable SSH tunnel settings of a connection and converts them into the parameters the
 * VNC client consumes. toNativeConfig trims hosts and paths but passes credentials through
 * untouched, and it leaves out reuseDesktopCredentials because SshTunnelConfig has no such field.
 */
package com.melvozo.vncviewer.model

import com.melvozo.vncviewer.native_.SshTunnelConfig

/**
 * 连接的 SSH 隧道设置；默认不启用。authType 1 为密码，2 为私钥。
 * reuseDesktopCredentials 为 true 时 SSH 登录沿用 VNC 的账号与密码。
 */
data class SshConnectionConfig(
    val enabled: Boolean = false,
    val host: String = "",
    val port: Int = 22,
    val username: String = "",
    val password: String = "",
    val authType: Int = 1,
    val privateKeyPath: String = "",
    val publicKeyPath: String = "",
    val keyPassphrase: String = "",
    val knownHostsPath: String = "",
    val strictHostKeyCheck: Boolean = false,
    val remoteHost: String = "",
    val remotePort: Int = 0,
    val bindHost: String = "",
    val agentForwarding: Boolean = false,
    val reuseDesktopCredentials: Boolean = false
) {
    fun toNativeConfig(): SshTunnelConfig = SshTunnelConfig(
        host = host.trim(),
        port = port,
        username = username,
        password = password,
        authType = authType,
        privateKeyPath = privateKeyPath.trim(),
        publicKeyPath = publicKeyPath.trim(),
        keyPassphrase = keyPassphrase,
        knownHostsPath = knownHostsPath.trim(),
        strictHostKeyCheck = strictHostKeyCheck,
        remoteHost = remoteHost.trim(),
        remotePort = remotePort,
        bindHost = bindHost.trim(),
        agentForwarding = agentForwarding
    )
}

/**
 * null 视为未启用；远端主机为空或端口为 0 时取连接地址中的主机与端口。
 */
fun normalizeSshConfigForAddress(ssh: SshConnectionConfig?, address: String): SshConnectionConfig {
    if (ssh == null) return SshConnectionConfig()
    val target = parseHostPort(address)
    return ssh.copy(
        remoteHost = ssh.remoteHost.ifBlank { target?.host ?: "" },
        remotePort = if (ssh.remotePort == 0) target?.port ?: 0 else ssh.remotePort
    )
}
