package com.melvozo.vncviewer

/**
 * 已打开远程桌面窗口的展示摘要。
 *
 * @property taskId Android 任务 ID。
 * @property title 展示标题。
 * @property host 目标主机地址。
 * @property isCurrent 是否为当前聚焦窗口。
 */
internal data class OpenViewerWindow(
    val taskId: Int,
    val title: String,
    val host: String,
    val isCurrent: Boolean
)
