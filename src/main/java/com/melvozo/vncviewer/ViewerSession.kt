/*
 * Wraps a native VNC client in a session whose connection, frame and monitor data are Compose
 * snapshot state. connect() sets up or clears an SSH tunnel and connects on the IO dispatcher. It
 * then runs a warm-up loop until the first update arrives and damage covers the framebuffer, and
 * only then starts a background step loop. Each step processes the client, consumes damage, asks
 * the server for refreshes when updates go quiet, and calls updateFrame, which blits into a reused
 * Bitmap on the main thread, bumps the version counters and may publish a copy to the multi-window
 * store. Every teardown path (disconnect, a failed step, a failed connect) goes through
 * releaseConnection, which resets timestamps and recycles the bitmap.
 */
package com.melvozo.vncviewer

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import com.melvozo.vncviewer.model.HostPort
import com.melvozo.vncviewer.model.SshConnectionConfig
import com.melvozo.vncviewer.model.normalizeSshConfigForAddress
import com.melvozo.vncviewer.native_.FramebufferInfo
import com.melvozo.vncviewer.native_.VncClient
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViewerSession(storageRoot: String) : AutoCloseable, KeySender {
    /**
     * Init blocks and property initializers run in declaration order, so the storage root is
     * configured before the client instance below is created.
     */
    init {
        VncClient.configureStorageRoot(storageRoot)
    }

    private val client = VncClient()
    /**
     * Only connect and releaseConnection set this, and it gates every send, clipboard call and the
     * step loop's condition.
     */
    var connected by mutableStateOf(false)
        private set
    var connecting by mutableStateOf(false)
        private set
    /**
     * True only while connect is running its warm-up loop, before the step loop starts.
     */
    var bootstrapping by mutableStateOf(false)
        private set
    var lastError by mutableStateOf("")
        private set
    var bitmap by mutableStateOf<Bitmap?>(null)
        private set
    var frameVersion by mutableIntStateOf(0)
        private set
    /**
     * Increases only after a successful blit, while frameVersion also increments when
     * releaseConnection drops the bitmap.
     */
    var displayTick by mutableIntStateOf(0)
        private set
    var securityLevel by mutableIntStateOf(0)
        private set
    var serverName by mutableStateOf("")
        private set
    var monitors by mutableStateOf<List<Rect>>(emptyList())
        private set
    /** 侧边栏预设约束（自定义多显示器）；未启用或留空时 null */
    var fallbackMonitors by mutableStateOf<List<Rect>?>(null)
        private set
    /** true=用户在设置里填了规则：侧边栏显示规则布局，与原生检测显示器分离 */
    var isManualMonitorLayout by mutableStateOf(false)
        private set

    /**
     * With manual set and non-null rects, monitors is replaced at once. Otherwise monitors keeps
     * its value until the next detection, which receives these rects as its fallback.
     */
    fun setFallbackMonitors(rects: List<Rect>?, manual: Boolean) {
        publishState {
            fallbackMonitors = rects
            isManualMonitorLayout = manual
            if (rects != null && manual) monitors = rects
        }
    }
    /** 当前光标所在显示器的 Rect，用于工具栏标签。 */
    var currentMonitorRect by mutableStateOf<Rect?>(null)
        private set

    fun setCurrentMonitor(rect: Rect?) {
        publishState { currentMonitorRect = rect }
    }

    /**
     * Updated by sendPointer only while connected; sendScroll reuses these coordinates.
     */
    var lastPointerX by mutableIntStateOf(0)
        private set
    var lastPointerY by mutableIntStateOf(0)
        private set

    /**
     * 当前 Session 在多窗口 store 中的 ID（空串=未标记）。
     * 非空时 updateFrame() 会额外把帧发布到 store。
     */
    var multiWindowSessionId by mutableStateOf("")
        private set

    /** 在独立 snapshot 中写入多窗口 ID 并立即 apply。 */
    fun assignMultiWindowSessionId(id: String) {
        publishState { multiWindowSessionId = id }
    }

    /** 把状态写包装在一次**独立 snapshot** 里 apply()，保证 write-induced invalidation 同步触发。 */
    private inline fun <T> publishState(block: () -> T): T = Snapshot.withMutableSnapshot(block)

    /** 是否处于交互中；交互期间按 frameThrottle 节流多窗口帧发布。 */
    var isInteracting by mutableStateOf(false)
        private set

    /**
     * This is idempotent: the throttle is started only on the false-to-true transition, and
     * endInteraction mirrors it.
     */
    fun beginInteraction() {
        if (!isInteracting) {
            isInteracting = true
            frameThrottle.begin()
        }
    }

    fun endInteraction() {
        if (isInteracting) {
            isInteracting = false
            frameThrottle.end()
        }
    }

    /**
     * Consulted only in updateFrame while isInteracting is true, to skip multi-window
     * publications.
     */
    private val frameThrottle = InteractFrameThrottle()
    // 无 damage 时超过该间隔强制整帧刷新一次。
    private val fallbackFullFrameSyncMs = 500L
    // 整帧刷新时显示器检测的最小间隔。
    private val monitorDetectionIntervalMs = 1500L
    private val emptyMonitorDetectionIntervalMs = 300L
    /**
     * During the first 15 s after connecting, refresh requests may be sent every 250 ms; after
     * that the gap is 1000 ms.
     */
    private val activeServerRefreshWindowMs = 15_000L
    private val activeServerRefreshIntervalMs = 250L
    private val idleServerRefreshIntervalMs = 1000L
    /**
     * Step loops run on the Default dispatcher here. The scope itself is cancelled only by close.
     */
    private val stepScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var stepJob: Job? = null
    /**
     * Invoked on the main thread with the last error, or a default text when it is blank.
     */
    var onDisconnected: ((String) -> Unit)? = null
    /**
     * All timestamps below are currentTimeMillis values in which 0 means unset, and
     * releaseConnection zeroes all of them.
     */
    private var lastFramebufferUpdateTs = 0L
    private var lastServerRefreshRequestTs = 0L
    private var lastFullFrameSyncTs = 0L
    private var lastMonitorDetectionTs = 0L
    private var lastMonitorDetectWidth = 0
    private var lastMonitorDetectHeight = 0
    private var connectedAtTs = 0L

    suspend fun connect(
        hostPort: HostPort,
        user: String?,
        password: String?,
        ssh: SshConnectionConfig?,
    ): Boolean {
        // A second call while one is in progress returns false without touching state.
        if (connecting) return false
        connecting = true
        lastError = ""
        serverName = ""
        try {
            // A loop ended by disconnect() finishes before the client is used again.
            stepJob?.join()
            val normalizedSsh = normalizeSshConfigForAddress(ssh, "${hostPort.host}:${hostPort.port}")
            if (normalizedSsh.enabled) {
                // A nonzero result aborts before any connection attempt; the finally block still
                // clears connecting.
                val sshRc = withContext(Dispatchers.IO) { client.setSshTunnel(normalizedSsh.toNativeConfig()) }
                if (sshRc != 0) {
                    connected = false
                    lastError = client.getLastError().ifBlank { "SSH 隧道配置失败" }
                    return false
                }
            } else {
                client.clearSshTunnel()
            }
            val rc = withContext(Dispatchers.IO) {
                client.connect(hostPort.host, hostPort.port, user, password)
            }
            // Only a zero return code counts as connected, but the client's last error is copied
            // either way.
            connected = rc == 0
            securityLevel = if (connected) client.getSecurityLevel() else 0
            lastError = client.getLastError()
            if (connected) {
                connectedAtTs = System.currentTimeMillis()
                // Starting this at the connect time makes shouldRequestServerRefresh wait a full
                // interval before the first refresh request.
                lastFramebufferUpdateTs = connectedAtTs
                serverName = client.getServerName().trim()
                publishState { bootstrapping = true }
                // 预热：启动 step 循环前先处理服务端首批 FramebufferUpdate，
                // 直到收到首帧且 damage 覆盖整个 framebuffer（最多 256 次等待）。
                client.requestUpdate(false)
                // Read once, so coverage is judged against the size reported before warm-up
                // starts.
                val fbInfo = client.getFramebufferInfo()
                // These hold the bounding box of all damage seen. On an 800x600 framebuffer,
                // damage (0,0,800,300) followed by (0,300,800,300) yields 0,0 to 800,600 and
                // counts as fully covered.
                var coverMinX = Int.MAX_VALUE
                var coverMinY = Int.MAX_VALUE
                var coverMaxX = 0
                var coverMaxY = 0
                var loopGuard = 0
                var firstUpdateReceived = false
                var fullyCovered = false
                while (loopGuard < 256 && !(firstUpdateReceived && fullyCovered)) {
                    val status = client.process()
                    // A nonzero status aborts the handshake, leaves the session disconnected and
                    // returns false before the step loop starts.
                    if (status != 0) {
                        releaseConnection()
                        return false
                    }
                    val rect = client.consumeDamage()
                    if (rect != null) {
                        updateFrame(forceFull = false)
                        coverMinX = min(coverMinX, rect.x)
                        coverMinY = min(coverMinY, rect.y)
                        coverMaxX = max(coverMaxX, rect.x + rect.width)
                        coverMaxY = max(coverMaxY, rect.y + rect.height)
                    }
                    firstUpdateReceived = client.hasReceivedFirstUpdate()
                    fullyCovered = fbInfo.width > 0 && fbInfo.height > 0 &&
                        coverMinX <= 0 && coverMinY <= 0 &&
                        coverMaxX >= fbInfo.width && coverMaxY >= fbInfo.height
                    // Each uncovered pass costs one guard step and a 5 ms delay, so after 256
                    // passes (about 1.3 s of delays) the loop gives up and continues anyway.
                    if (!fullyCovered) {
                        loopGuard++
                        delay(5)
                    }
                }
                // A forced full update after warm-up also lets monitor detection run under the
                // full-frame rule.
                updateFrame(forceFull = true)
                publishState { bootstrapping = false }
                startStepLoop()
            }
            return connected
        } catch (t: Throwable) {
            // Also closes a connection and tunnel that were already open when bootstrap failed.
            releaseConnection()
            lastError = t.message ?: "连接失败"
            return false
        } finally {
            // This runs on every path, including the early returns and the catch.
            connecting = false
        }
    }

    private fun startStepLoop() {
        // Only one step loop runs at a time. disconnect() cancels it, and that is never reported;
        // onDisconnected fires once, when step() fails because the connection was lost.
        stepJob?.cancel()
        stepJob = stepScope.launch {
            // If connected becomes false without a step failure, the loop ends silently without
            // calling onDisconnected.
            while (isActive && connected) {
                if (!step()) {
                    if (!isActive) return@launch
                    val errMsg = lastError.ifBlank { "连接已断开" }
                    withContext(Dispatchers.Main) {
                        onDisconnected?.invoke(errMsg)
                    }
                    return@launch
                }
                // 16ms 间隔，避免空转。
                delay(16)
            }
        }
    }

    /**
     * Returns true after one successful pass. It returns false when not connected or when
     * processing fails, and a failure releases the connection unless the coroutine was cancelled.
     */
    suspend fun step(): Boolean {
        if (!connected) return false
        try {
            val status = client.process()
            if (status != 0) {
                // A loop cancelled by disconnect() leaves the client and the state to it.
                if (!currentCoroutineContext().isActive) return false
                publishState {
                    lastError = client.getLastError().ifBlank { "连接已断开" }
                }
                releaseConnection()
                return false
            }
            val level = client.getSecurityLevel()
            // Republished on every step so the displayed security level follows the client.
            publishState { securityLevel = level }
            val damage = client.consumeDamage()
            val nowMs = System.currentTimeMillis()
            if (damage != null) {
                lastFramebufferUpdateTs = nowMs
            } else if (shouldRequestServerRefresh(nowMs)) {
                client.requestUpdate(true)
                lastServerRefreshRequestTs = nowMs
            }
            // lastFullFrameSyncTs moves on every successful blit. So if the last blit was at
            // t=1000 and no damage arrives by t=1500, 500 ≥ 500 forces a full update.
            val needFullFallback = bitmap == null ||
                (damage == null && (nowMs - lastFullFrameSyncTs) >= fallbackFullFrameSyncMs)
            // 交互中距上次整帧同步 ≥50ms 时也刷新一帧。
            val keepPulling = isInteracting && (nowMs - lastFullFrameSyncTs) >= 50L
            if (damage != null || needFullFallback || keepPulling) {
                updateFrame(forceFull = needFullFallback)
            }
        } catch (t: Throwable) {
            // This also catches the cancellation of a loop ended by disconnect().
            if (!currentCoroutineContext().isActive) return false
            publishState {
                lastError = t.message ?: client.getLastError().ifBlank { "连接已断开" }
            }
            releaseConnection()
            return false
        }
        return true
    }

    /**
     * Calls made while disconnected are dropped and do not move the remembered pointer position.
     */
    fun sendPointer(x: Int, y: Int, mask: Int) {
        if (!connected) return
        lastPointerX = x
        lastPointerY = y
        client.sendPointer(x, y, mask)
    }

    /**
     * A press with the given mask followed by a release with mask 0 at the same point.
     */
    fun sendClick(x: Int, y: Int, mask: Int) {
        sendPointer(x, y, mask)
        sendPointer(x, y, 0)
    }

    /**
     * Uses the last position sent, which stays 0,0 until a pointer event has been sent while
     * connected.
     */
    fun sendScroll(mask: Int) {
        sendPointer(lastPointerX, lastPointerY, mask)
        sendPointer(lastPointerX, lastPointerY, 0)
    }

    /**
     * 在指定坐标发送滚轮，而不是使用 lastPointerX/Y；repeatCount 至少为 1。
     */
    fun sendScrollAt(x: Int, y: Int, mask: Int, baseMask: Int = 0, repeatCount: Int = 1) {
        // A count of 0 or less still sends one notch. baseMask stays held across each press and
        // release pair.
        // scroll event = press + release 一对（mask 含位 + 之后 mask 清位）。
        repeat(repeatCount.coerceAtLeast(1)) {
            sendPointer(x, y, baseMask or mask)
            sendPointer(x, y, baseMask)
        }
    }

    /**
     * Keysym 0 is ignored, as are all keys while disconnected.
     */
    override fun sendKey(keysym: Int, down: Boolean) {
        if (!connected || keysym == 0) return
        client.sendKey(keysym, down)
    }

    /**
     * Unlike the send methods, this forwards even when not connected.
     */
    fun isServerLikelyMac(): Boolean = client.isServerLikelyMac()

    /** Types text as X keysyms, mapped the way the soft keyboard's committed text is (sendCommittedText). */
    fun sendText(text: String) = sendCommittedText(this, text)

    fun pushClipboard(text: String) {
        if (connected) {
            client.setClipboardText(text)
        }
    }

    fun requestClipboard() {
        if (connected) {
            client.requestClipboard()
        }
    }

    /**
     * Returns an empty string when disconnected or when the client reports no pending remote text.
     */
    fun takeRemoteClipboardText(): String {
        if (!connected || !client.hasRemoteClipboardText()) {
            return ""
        }
        return client.takeRemoteClipboardText()
    }

    /** 以 [VncClientLike] 形式暴露指针与按键发送。 */
    fun toVncClientLike(): VncClientLike = object : VncClientLike {
        override fun sendPointer(x: Int, y: Int, mask: Int) {
            this@ViewerSession.sendPointer(x, y, mask)
        }

        override fun sendKey(keysym: Int, down: Boolean) {
            this@ViewerSession.sendKey(keysym, down)
        }

        override fun isServerLikelyMac(): Boolean = this@ViewerSession.isServerLikelyMac()
    }

    fun disconnect() {
        // A deliberate disconnect ends the step loop first, so it is not reported as a loss.
        stepJob?.cancel()
        releaseConnection()
    }

    /** Closes the connection and the tunnel and resets the session's state. */
    private fun releaseConnection() {
        // Each native call is wrapped so that a failure here cannot skip the state reset that
        // follows.
        runCatching { client.disconnect() }
        runCatching { client.clearSshTunnel() }
        // 清空 store 中本 session 的帧。
        val sessionId = multiWindowSessionId
        if (sessionId.isNotBlank()) {
            getViewerMultiWindowStore().clearSessionFrame(sessionId, serverName)
        }
        publishState {
            connected = false
            connecting = false
            bootstrapping = false
            securityLevel = 0
            serverName = ""
        }
        lastFullFrameSyncTs = 0L
        lastMonitorDetectionTs = 0L
        lastMonitorDetectWidth = 0
        lastMonitorDetectHeight = 0
        connectedAtTs = 0L
        lastFramebufferUpdateTs = 0L
        lastServerRefreshRequestTs = 0L
        // The old bitmap is recycled and dropped inside one snapshot, and frameVersion is bumped
        // so that observers stop drawing it.
        publishState {
            bitmap?.let { safeRecycle(it) }
            bitmap = null
            frameVersion++
        }
    }

    /**
     * Cancelling stepScope means a later startStepLoop would launch into a cancelled scope and not
     * run.
     */
    override fun close() {
        stepJob?.cancel()
        stepScope.cancel()
        disconnect()
        runCatching { client.close() }
        bitmap?.let { safeRecycle(it) }
        bitmap = null
    }

    /** 列表相同时用于避免无谓的 state 更新。 */
    private fun rectListsEqual(a: List<Rect>, b: List<Rect>): Boolean {
        if (a.size != b.size) return false
        return a.indices.all { a[it] == b[it] }
    }

    /**
     * Both the time since the last framebuffer update and the time since the last request must
     * reach the throttle. Example: connected at t=0 with both stamps 0, it first allows a request
     * at t=250; at t=20000 with the last update at 19500, 500 < 1000 blocks it.
     */
    private fun shouldRequestServerRefresh(nowMs: Long): Boolean {
        if (!connected) return false
        val throttleMs = if (connectedAtTs != 0L && nowMs - connectedAtTs <= activeServerRefreshWindowMs) {
            activeServerRefreshIntervalMs
        } else {
            idleServerRefreshIntervalMs
        }
        return nowMs - lastFramebufferUpdateTs >= throttleMs &&
            nowMs - lastServerRefreshRequestTs >= throttleMs
    }

    private fun maybeRefreshMonitors(info: FramebufferInfo, forceFull: Boolean, nowMs: Long) {
        if (!connected) return
        // 安全级别与服务器名每次同步；显示器检测按间隔限流。
        val securityLevel = client.getSecurityLevel()
        val trimmedName = client.getServerName().trim()
        // Manual path: never call detectMonitors (layout is user-fixed).
        val fallbackRects = fallbackMonitors?.toTypedArray()
        if (isManualMonitorLayout && fallbackRects != null) {
            publishState {
                this.securityLevel = securityLevel
                // A name that is already set is kept; only a blank one is filled from the client.
                if (serverName.isBlank()) {
                    serverName = trimmedName
                }
                val next = fallbackRects.toList()
                if (!rectListsEqual(monitors, next)) monitors = next
            }
            return
        }
        // Compared with the size at the last detection, so a remote resolution change triggers
        // detection at once, without waiting for the interval.
        val hasGeometryChange =
            info.width != lastMonitorDetectWidth || info.height != lastMonitorDetectHeight || monitors.isEmpty()

        // 尺寸变化或尚无显示器时检测；整帧刷新时按 monitorDetectionIntervalMs 限流重新检测。
        val shouldDetect = hasGeometryChange ||
            (forceFull && (nowMs - lastMonitorDetectionTs >= monitorDetectionIntervalMs)) ||
            (monitors.isEmpty() && (nowMs - lastMonitorDetectionTs >= emptyMonitorDetectionIntervalMs))
        // Security level and name are published even when detection is skipped.
        publishState {
            this.securityLevel = securityLevel
            if (serverName.isBlank()) {
                serverName = trimmedName
            }
        }
        if (!shouldDetect) return

        val monitorList = client.detectMonitors(fallbackRects).toList()
        // Width and height are recorded only when detection actually runs.
        lastMonitorDetectionTs = nowMs
        lastMonitorDetectWidth = info.width
        lastMonitorDetectHeight = info.height
        publishState {
            if (!rectListsEqual(monitors, monitorList)) monitors = monitorList
        }
    }

    /**
     * Monitors and name are refreshed before the size check, so a zero-size framebuffer still
     * updates them and then returns without drawing.
     */
    private suspend fun updateFrame(forceFull: Boolean = false) {
        val info = client.getFramebufferInfo()
        maybeRefreshMonitors(info, forceFull, System.currentTimeMillis())
        if (info.width <= 0 || info.height <= 0) return
        withContext(Dispatchers.Main) {
            // 仅在尺寸/Bitmap 发生变化时重建 Bitmap（远程分辨率变化才会触发 createBitmap 分配）。
            val target = publishState {
                val existing = bitmap
                // The existing bitmap is reused when the size matches; a new one is created only
                // on the first frame or after a resize.
                if (existing != null && existing.width == info.width && existing.height == info.height) {
                    existing
                } else {
                    Bitmap.createBitmap(info.width, info.height, Bitmap.Config.ARGB_8888).also { bitmap = it }
                }
            }
            // If the blit fails, timestamps, counters and the multi-window publication are all
            // skipped for this call.
            val ok = client.blitFrameToBitmap(target)
            if (!ok) return@withContext
            val nowMs = System.currentTimeMillis()
            // Any successful blit resets this, forced or not, which delays the 500 ms fallback and
            // the 50 ms interaction pull.
            lastFullFrameSyncTs = nowMs
            lastFramebufferUpdateTs = nowMs
            publishState {
                frameVersion++
                // Bitmap 复用时像素变化也需通知 Compose 重绘。
                displayTick++
            }
            // 交互中按 frameThrottle 节流，跳过本次多窗口发布。
            if (isInteracting && !frameThrottle.shouldRender()) {
                return@withContext
            }
            // 多窗口 broadcast：仅 multiWindowSessionId 非空时才 publish，monitors 一起打包。
            if (multiWindowSessionId.isNotBlank()) {
                val sharedMonitors = monitors.map { it.toSharedRect() }
                // The store gets its own copy, so recycling the session bitmap later does not
                // affect it. A failed copy publishes null.
                val cacheBitmap = bitmap?.takeIf { !it.isRecycled }?.let {
                    runCatching { it.copy(Bitmap.Config.ARGB_8888, false) }.getOrNull()
                }
                getViewerMultiWindowStore().publishFrame(
                    multiWindowSessionId,
                    serverName,
                    true,
                    info.width,
                    info.height,
                    cacheBitmap,
                    sharedMonitors,
                )
            }
        }
    }
}

/** 回收 Bitmap；已回收的跳过，回收出错时忽略。 */
fun safeRecycle(bitmap: Bitmap) {
    // Already-recycled bitmaps are skipped, and an exception from recycle is swallowed.
    if (!bitmap.isRecycled) runCatching { bitmap.recycle() }
}
