/*
 * Splits a user-typed address into host and port, using the default port when none is given and
 * rejecting blank hosts, unparsable ports and ports outside 1..65535.
 */
package com.melvozo.vncviewer.model

/**
 * 目标主机与端口。
 */
data class HostPort(val host: String, val port: Int)

/**
 * 解析 "host"、"host:port" 或 "[v6]:port"；未给端口时用 defaultPort，地址或端口非法时返回 null。
 */
fun parseHostPort(address: String, defaultPort: Int = 5900): HostPort? {
    val text = address.trim()
    if (text.isEmpty()) return null
    val host: String
    val portText: String?
    if (text.startsWith("[")) {
        val end = text.indexOf(']')
        if (end < 0) return null
        host = text.substring(1, end)
        val rest = text.substring(end + 1)
        // After the closing bracket, only nothing or ":port" is accepted: "[::1]" gives the
        // default port, "[::1]:5901" gives 5901, and "[::1]x" returns null.
        portText = if (rest.isEmpty()) null else rest.removePrefix(":").takeIf { rest.startsWith(":") } ?: return null
    } else if (text.count { it == ':' } == 1) {
        host = text.substringBefore(':')
        portText = text.substringAfter(':')
    } else {
        // 无方括号的 IPv6 地址（多个冒号）整体视为主机。
        host = text
        portText = null
    }
    val port = if (portText == null) defaultPort else portText.toIntOrNull() ?: return null
    if (host.isBlank() || port !in 1..65535) return null
    return HostPort(host, port)
}
