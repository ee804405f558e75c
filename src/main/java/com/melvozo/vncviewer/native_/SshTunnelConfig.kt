package com.melvozo.vncviewer.native_

/**
 * SSH 隧道参数，由 SshConnectionConfig.toNativeConfig() 生成。authType 1 为密码，2 为私钥。
 */
data class SshTunnelConfig(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val authType: Int,
    val privateKeyPath: String,
    val publicKeyPath: String,
    val keyPassphrase: String,
    val knownHostsPath: String,
    val strictHostKeyCheck: Boolean,
    val remoteHost: String,
    val remotePort: Int,
    val bindHost: String,
    val agentForwarding: Boolean
)
