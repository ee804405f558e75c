package com.melvozo.vncviewer.model

/**
 * 一条已保存的连接。password 仅在 storePassword 为 true 时保存。
 */
data class ConnectionItem(
    val id: String,
    val name: String,
    val address: String,
    val user: String,
    val password: String,
    val storePassword: Boolean,
    val touchScrollStep: Int,
    val macMode: Boolean,
    val viewOnly: Boolean,
    val ssh: SshConnectionConfig,
    val lastUsedAt: Long
)

/** 名称为空时以地址作为名称。 */
fun normalizeConnName(name: String, address: String): String = name.trim().ifBlank { address.trim() }
