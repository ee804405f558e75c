/*
 * Keeps, in one process-wide instance, what the main viewer session and separate display windows
 * share: the latest frame per session, which session each window shows, and each session's client
 * for sending input back. Frames and bindings are Compose snapshot maps, so readers recompose when
 * they change, while clients sit in a concurrent map. Frame writes are synchronized, so the shared
 * version counter rises by exactly one per publish.
 */
package com.melvozo.vncviewer

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.runtime.mutableStateMapOf
import java.util.concurrent.ConcurrentHashMap

/** 会话最近发布的一帧；bitmap 为 null 表示没有可画的画面。version 每次发布递增。 */
data class SharedViewerFrame(
    val serverName: String,
    val connected: Boolean,
    val width: Int,
    val height: Int,
    val bitmap: Bitmap?,
    val monitors: List<SharedViewerRect>,
    val version: Int,
)

/** 主窗口会话与独立显示窗口之间的共享区：会话发布画面，显示窗口经会话的客户端回发输入。 */
class ViewerMultiWindowStore {
    /** 会话 ID -> 最近一帧；是 Compose 状态，DisplayScreen 随发布刷新。 */
    val frames = mutableStateMapOf<String, SharedViewerFrame>()

    /** 窗口名 -> 该窗口显示的会话与显示器。 */
    val bindings = mutableStateMapOf<String, ViewerWindowBinding>()
    private val clients = ConcurrentHashMap<String, VncClientLike>()
    /**
     * One counter for every session, guarded by the synchronized methods, so no two published
     * frames share a version.
     */
    private var version = 0

    fun register(sessionId: String, client: VncClientLike) {
        // Registering the same session ID again replaces the earlier client.
        clients[sessionId] = client
    }

    fun client(sessionId: String): VncClientLike? = clients[sessionId]

    fun bind(binding: ViewerWindowBinding) {
        bindings[binding.windowName] = binding
    }

    @Synchronized
    fun publishFrame(
        sessionId: String,
        serverName: String,
        connected: Boolean,
        width: Int,
        height: Int,
        bitmap: Bitmap?,
        monitors: List<SharedViewerRect>,
    ) {
        frames[sessionId] = SharedViewerFrame(serverName, connected, width, height, bitmap, monitors, ++version)
    }

    /** 会话断开：去掉画面，标为未连接，服务器名留给窗口列表。 */
    @Synchronized
    fun clearSessionFrame(sessionId: String, serverName: String) {
        frames[sessionId] = SharedViewerFrame(serverName, false, 0, 0, null, emptyList(), ++version)
    }
}

private val viewerMultiWindowStore = ViewerMultiWindowStore()

fun getViewerMultiWindowStore(): ViewerMultiWindowStore = viewerMultiWindowStore

/**
 * Android Rect holds right and bottom edges, while this passes left, top, width and height:
 * Rect(10, 20, 110, 70) gives (10, 20, 100, 50).
 */
fun Rect.toSharedRect(): SharedViewerRect = SharedViewerRect(left, top, width(), height())
