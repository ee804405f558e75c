/*
 * Shows one remote monitor in its own Android task. openDisplayWindow registers the session's
 * client and a window binding in the shared multi-window store, then starts DisplayActivity with
 * extras that toDisplayLaunchParams reads back. DisplayScreen follows that session's frames in the
 * store, fits the chosen monitor's rectangle with computeIntLayout, and maps touches back through
 * mapTouchToRemote. Gestures become pointer events through safeSendPointer and safeSendClick,
 * which drop input while disconnected and skip exact repeats using shared lastSent state. While a
 * gesture runs, throttled frames are parked, and endInteraction draws them on release. The
 * remaining helpers list this app's tasks, bring one to the front and build a label for it.
 */
package com.melvozo.vncviewer

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.melvozo.vncviewer.data.ConnectionsRepository
import com.melvozo.vncviewer.ui.theme.GreenTigerTheme
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

class DisplayActivity : MouseSafeActivity() {
    /**
     * Reads the shared global at each call rather than capturing it, so the handler most recently
     * assigned by any DisplayScreen is the one used.
     */
    override fun mouseHandler(): ((MotionEvent) -> Boolean)? = activeDisplayGenericMotionHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // Without a session ID and a non-negative monitor index there is nothing to show, so the
        // activity finishes before any content is set; finish() returns Unit, which lets the elvis
        // expression type-check.
        val display = intent.toDisplayLaunchParams() ?: return finish()
        // The recents label falls back to a fixed text when the title is blank.
        applyTaskLabel(display.title.ifBlank { "显示窗口" })

        setContent {
            GreenTigerTheme {
                DisplayScreen(display)
            }
        }
    }
}

/**
 * Handles one pointer gesture at a time. The down sends a button-less move to the touch point.
 * Later moves either track the pointer or, once past a 6 px threshold, turn into a left-button
 * drag. The release then chooses a click, a right click, a drag end or a plain move, based on
 * elapsed time. Every value is a state holder owned by DisplayScreen, so the mouse handler and
 * frame drawing see the same layout and lastSent state.
 */
private suspend fun PointerInputScope.awaitDisplayGestures(
    latestLayout: State<IntLayout>,
    edgeClampEnabled: Boolean,
    frameThrottle: InteractFrameThrottle,
    isInteracting: MutableState<Boolean>,
    touchStartX: MutableFloatState,
    touchStartY: MutableFloatState,
    touchStartTs: MutableState<Long>,
    touchMoved: MutableState<Boolean>,
    touchDragging: MutableState<Boolean>,
    sessionId: String,
    store: ViewerMultiWindowStore,
    connected: MutableState<Boolean>,
    lastSentX: MutableIntState,
    lastSentY: MutableIntState,
    lastSentMask: MutableIntState,
    pendingBitmap: MutableState<Bitmap?>,
    monitorRect: MutableState<SharedViewerRect?>,
    windowW: MutableIntState,
    windowH: MutableIntState,
    fbW: MutableIntState,
    fbH: MutableIntState,
    frameSnapshot: MutableState<FrameSnapshot?>,
    pendingVersion: MutableIntState,
    frameVersion: MutableIntState,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        val downX = down.position.x
        val downY = down.position.y
        // The layout is read once here for the inside/outside test; later mappings read
        // latestLayout again, so a frame drawn mid-gesture is respected.
        val initLayout = latestLayout.value
        val outside = downX < initLayout.dstX || downY < initLayout.dstY ||
            downX >= initLayout.dstX + initLayout.dstW ||
            downY >= initLayout.dstY + initLayout.dstH
        // Touches outside the image are ignored unless edge clamping is enabled.
        if (outside && !edgeClampEnabled) return@awaitEachGesture
        // A gesture started outside the image only moves the remote pointer, never presses.
        val clampedToImage = edgeClampEnabled && outside
        // The hover goes out first, so the remote cursor follows the finger before any button is
        // decided.
        val remoteDown = toRemote(latestLayout, edgeClampEnabled, downX, downY)
        beginInteraction(frameThrottle, isInteracting)
        touchStartX.floatValue = downX
        touchStartY.floatValue = downY
        touchStartTs.value = System.currentTimeMillis()
        touchMoved.value = false
        touchDragging.value = false
        safeSendPointer(
            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
            remoteDown.first, remoteDown.second, 0,
        )
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull() ?: break
            when (event.type) {
                PointerEventType.Move -> {
                    val px = change.position.x
                    val py = change.position.y
                    if (clampedToImage) {
                        val r = toRemote(latestLayout, edgeClampEnabled, px, py)
                        safeSendPointer(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            r.first, r.second, 0,
                        )
                    } else {
                    // This is the Manhattan distance from the down point. Once it reaches 6 px,
                    // touchMoved stays set for the rest of the gesture, so moving back cannot turn
                    // it into a tap; for example, 4 px right and 3 px down gives 7 and starts a
                    // drag.
                    val dragDistance = abs(px - touchStartX.floatValue) + abs(py - touchStartY.floatValue)
                    if (dragDistance >= 6f) touchMoved.value = true
                    // The press is sent at the original down point, not the current one, so the
                    // remote drag starts where the finger first touched; its mask 1 differs from
                    // the mask-0 hover, so the duplicate rule does not drop it.
                    if (touchMoved.value && !touchDragging.value) {
                        touchDragging.value = true
                        val remoteStart = toRemote(
                            latestLayout, edgeClampEnabled, touchStartX.floatValue, touchStartY.floatValue,
                        )
                        safeSendPointer(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            remoteStart.first, remoteStart.second, 1,
                        )
                    }
                    // Before the threshold this sends mask 0, so small jitter only moves the
                    // remote cursor.
                    val remote = toRemote(latestLayout, edgeClampEnabled, px, py)
                    safeSendPointer(
                        sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                        remote.first, remote.second, if (touchDragging.value) 1 else 0,
                    )
                    }
                }
                PointerEventType.Release -> {
                    val px = change.position.x
                    val py = change.position.y
                    val remote = toRemote(latestLayout, edgeClampEnabled, px, py)
                    // A gesture that began outside the image never presses a button; it just ends
                    // at the clamped position.
                    if (clampedToImage) {
                        safeSendPointer(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            remote.first, remote.second, 0,
                        )
                        endInteraction(
                            frameThrottle, isInteracting, pendingBitmap, monitorRect, windowW, windowH,
                            fbW, fbH, frameSnapshot, pendingVersion, frameVersion,
                        )
                        break
                    }
                    val elapsed = System.currentTimeMillis() - touchStartTs.value
                    // Short tap sends a left click, long press sends a right click (mask 4).
                    if (touchDragging.value) {
                        // Mask 0 at the lift point ends the left-button press that began when the
                        // drag started.
                        touchDragging.value = false
                        safeSendPointer(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            remote.first, remote.second, 0,
                        )
                    } else if (!touchMoved.value && elapsed <= 350L) {
                        safeSendClick(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            remote.first, remote.second, 1,
                        )
                    } else if (!touchMoved.value && elapsed > 500L) {
                        safeSendClick(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            remote.first, remote.second, 4,
                        )
                    } else {
                        safeSendPointer(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            remote.first, remote.second, 0,
                        )
                    }
                    touchDragging.value = false
                    touchMoved.value = false
                    // This must run on every release so the throttle ends and any frame parked
                    // during the gesture gets drawn.
                    endInteraction(
                        frameThrottle, isInteracting, pendingBitmap, monitorRect, windowW, windowH,
                        fbW, fbH, frameSnapshot, pendingVersion, frameVersion,
                    )
                    break
                }
                PointerEventType.Scroll -> {
                    // Scroll events are consumed here and not forwarded from this loop.
                    change.consume()
                }
                PointerEventType.Exit -> {
                    // While dragging, leaving the view resends the held left button at the exit
                    // position so the remote drag follows to the edge; clamped gestures are
                    // excluded because they never press.
                    if (touchDragging.value && !clampedToImage) {
                        val px = change.position.x
                        val py = change.position.y
                        val r = toRemote(latestLayout, edgeClampEnabled, px, py)
                        safeSendPointer(
                            sessionId, store, connected, lastSentX, lastSentY, lastSentMask,
                            r.first, r.second, 1,
                        )
                    }
                }
                else -> {}
            }
        }
    }
}

/**
 * 一个显示器的独立窗口：从多窗口 store 读取会话画面，裁出 [DisplayLaunchParams.monitorIndex] 指定的显示器，
 * 触摸、鼠标与软键盘输入经 store 中会话的客户端发往远端。
 */
@Composable
internal fun DisplayScreen(params: DisplayLaunchParams) {
    val context = LocalContext.current
    val store = remember { getViewerMultiWindowStore() }
    val sessionId = params.sessionId
    // This is read from the repository once per context, so a changed setting applies to windows
    // composed afterwards.
    val edgeClampEnabled = remember(context) { ConnectionsRepository(context).isEdgeClampEnabled() }
    // Lets the remembered mouse handler read the current value without being recreated.
    val latestEdgeClampEnabled = rememberUpdatedState(edgeClampEnabled)
    val frameThrottle = remember { InteractFrameThrottle() }
    val isInteracting = remember { mutableStateOf(false) }
    val touchStartX = remember { mutableFloatStateOf(0f) }
    val touchStartY = remember { mutableFloatStateOf(0f) }
    val touchStartTs = remember { mutableLongStateOf(0L) }
    val touchMoved = remember { mutableStateOf(false) }
    val touchDragging = remember { mutableStateOf(false) }
    val connected = remember { mutableStateOf(false) }
    val lastSentX = remember { mutableIntStateOf(0) }
    val lastSentY = remember { mutableIntStateOf(0) }
    val lastSentMask = remember { mutableIntStateOf(0) }
    val pendingBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val monitorRect = remember { mutableStateOf<SharedViewerRect?>(null) }
    // The window size starts at 1 because computeIntLayout's coerceIn ranges need a width and
    // height of at least 1; with 0 it would throw before the first size change.
    val windowW = remember { mutableIntStateOf(1) }
    val windowH = remember { mutableIntStateOf(1) }
    val fbW = remember { mutableIntStateOf(0) }
    val fbH = remember { mutableIntStateOf(0) }
    val frameSnapshot = remember { mutableStateOf<FrameSnapshot?>(null) }
    val pendingVersion = remember { mutableIntStateOf(0) }
    val frameVersion = remember { mutableIntStateOf(0) }
    // This is derived from the drawn snapshot, not the newest frame, so touches map through the
    // layout actually on screen even while frames are held back. Before the first frame every
    // field is 0: every down counts as outside, and with edge clamp every point maps to (0, 0).
    val latestLayout = remember { derivedStateOf { frameSnapshot.value?.layout ?: IntLayout(0, 0, 0, 0, 0, 0, 0, 0) } }
    val softInputFieldValue = remember { mutableStateOf(TextFieldValue(" ", TextRange(1))) }
    val softInputCommittedText = remember { mutableStateOf(" ") }
    val keySender = remember { DisplayScreenKeySender(sessionId, store, connected) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    LaunchedEffect(sessionId) {
        // Each change to this session's entry in store.frames is handled in order; connected
        // follows the frame even when it has no bitmap, and a missing frame counts as
        // disconnected.
        snapshotFlow { store.frames[sessionId] }.collect { frame ->
            connected.value = frame?.connected == true
            val bitmap = frame?.bitmap ?: return@collect
            // Frame size and monitor rectangle are stored before the throttle check so that
            // endInteraction can lay out a parked bitmap with stored sizes.
            fbW.intValue = frame.width
            fbH.intValue = frame.height
            // An index past the list gives null, which computeIntLayout treats as the whole frame.
            monitorRect.value = frame.monitors.getOrNull(params.monitorIndex)
            // 交互中按节流跳过的帧先挂起，endInteraction 时补画。
            if (isInteracting.value && !frameThrottle.shouldRender()) {
                pendingBitmap.value = bitmap
                pendingVersion.intValue = frame.version
            } else {
                val layout = computeIntLayout(monitorRect.value, windowW.intValue, windowH.intValue, frame.width, frame.height)
                frameSnapshot.value = FrameSnapshot(bitmap.asImageBitmap(), layout)
                frameVersion.intValue = frame.version
            }
        }
    }
    DisposableEffect(Unit) { DisplayScreenDisposeEffect(frameSnapshot, pendingBitmap) }
    // Created once and given state holders rather than values, so it sees later layouts and shares
    // lastSent, and with it duplicate suppression, with touch input.
    val mouseHandler = remember {
        MotionEventHandler(
            latestLayout, lastSentX, lastSentY, latestEdgeClampEnabled, sessionId, store, connected,
            lastSentX, lastSentY, lastSentMask,
        )
    }
    DisposableEffect(mouseHandler) {
        activeDisplayGenericMotionHandler = mouseHandler
        ClearMotionHandlerEffect()
    }
    // 多个显示窗口共用一个全局处理器：窗口重新获得焦点时换回自己的。
    val focused = LocalWindowInfo.current.isWindowFocused
    LaunchedEffect(focused) { if (focused) activeDisplayGenericMotionHandler = mouseHandler }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onSizeChanged(LayoutSizeHandler(windowW, windowH, frameSnapshot, fbW, fbH, monitorRect))
            .pointerInput(edgeClampEnabled) {
                awaitDisplayGestures(
                    latestLayout, edgeClampEnabled, frameThrottle, isInteracting, touchStartX, touchStartY,
                    touchStartTs, touchMoved, touchDragging, sessionId, store, connected, lastSentX, lastSentY,
                    lastSentMask, pendingBitmap, monitorRect, windowW, windowH, fbW, fbH, frameSnapshot,
                    pendingVersion, frameVersion,
                )
            }
    ) {
        Canvas(Modifier.fillMaxSize()) { frameSnapshot.value?.let { DisplayScreenFrameDraw(it)(this) } }
        if (!connected.value) Text("未连接", Modifier.align(Alignment.Center), color = Color.White)
        // An invisible 1 dp field exists only to take focus and receive soft-keyboard input, whose
        // changes go to DisplayScreenSoftInputHandler together with keySender.
        BasicTextField(
            value = softInputFieldValue.value,
            onValueChange = DisplayScreenSoftInputHandler(keySender, connected, softInputFieldValue, softInputCommittedText),
            modifier = Modifier.size(1.dp).alpha(0f).focusRequester(focusRequester),
        )
        TextButton(
            onClick = { focusRequester.requestFocus(); keyboard?.show() },
            modifier = Modifier.align(Alignment.TopEnd),
        ) { Text("键盘") }
    }
}

/** 把显示器矩形（null = 整帧）裁进帧内，按原比例放进窗口并居中。 */
internal fun computeIntLayout(rect: SharedViewerRect?, windowW: Int, windowH: Int, frameW: Int, frameH: Int): IntLayout {
    // Frame and window width and height must each be at least 1; with 0, a coerceIn range is empty
    // and throws IllegalArgumentException. Example: a 3840x1080 frame, rect (1920, 0, 1920, 1080)
    // and a 960x800 window give a scale of min(0.5, 0.74) = 0.5, so the destination is 960x540 at
    // (0, 130).
    val srcX = (rect?.x ?: 0).coerceIn(0, frameW - 1)
    val srcY = (rect?.y ?: 0).coerceIn(0, frameH - 1)
    // Width is limited to what remains right of srcX, so a rectangle running past the frame is
    // cut; for example, x 3000 with w 1920 in a 3840-wide frame becomes 840.
    val srcW = (rect?.w ?: frameW).coerceIn(1, frameW - srcX)
    val srcH = (rect?.h ?: frameH).coerceIn(1, frameH - srcY)
    val scale = min(windowW.toFloat() / srcW, windowH.toFloat() / srcH)
    val dstW = (srcW * scale).roundToInt().coerceIn(1, windowW)
    val dstH = (srcH * scale).roundToInt().coerceIn(1, windowH)
    // Integer halving centres the image, and any odd leftover pixel goes to the right or bottom.
    return IntLayout(srcX, srcY, srcW, srcH, (windowW - dstW) / 2, (windowH - dstH) / 2, dstW, dstH)
}

/** 窗口坐标 -> 远端坐标；开启边缘吸附时落在显示器范围内。 */
internal fun mapTouchToRemote(x: Float, y: Float, layout: IntLayout, edgeClamp: Boolean): Pair<Int, Int> {
    // Scales the offset inside the drawn image back to source pixels; floor is used instead of
    // toInt so points just left of or above the image give -1 rather than truncating to 0. With
    // the computeIntLayout example, touch (480, 400) maps to (1920 + 960, (400 - 130) * 2) =
    // (2880, 540).
    val rx = layout.srcX + floor((x - layout.dstX) * layout.srcW / layout.dstW.coerceAtLeast(1)).toInt()
    val ry = layout.srcY + floor((y - layout.dstY) * layout.srcH / layout.dstH.coerceAtLeast(1)).toInt()
    // Without clamping only negatives are cut to 0, so a touch past the right edge can land beyond
    // the monitor rectangle; with clamping it stops at srcX + srcW - 1, which is 3839 in the
    // example.
    if (!edgeClamp) return Pair(rx.coerceAtLeast(0), ry.coerceAtLeast(0))
    return Pair(
        rx.coerceIn(layout.srcX, layout.srcX + (layout.srcW - 1).coerceAtLeast(0)),
        ry.coerceIn(layout.srcY, layout.srcY + (layout.srcH - 1).coerceAtLeast(0)),
    )
}

private fun toRemote(latestLayout: State<IntLayout>, edgeClampEnabled: Boolean, x: Float, y: Float): Pair<Int, Int> =
    mapTouchToRemote(x, y, latestLayout.value, edgeClampEnabled)

private fun beginInteraction(frameThrottle: InteractFrameThrottle, isInteracting: MutableState<Boolean>) {
    // The guard makes repeated calls harmless: the throttle's begin runs once until endInteraction
    // clears the flag.
    if (!isInteracting.value) {
        isInteracting.value = true
        frameThrottle.begin()
    }
}

/** 结束交互，并把交互中被节流挂起的最后一帧画出来。 */
private fun endInteraction(
    frameThrottle: InteractFrameThrottle,
    isInteracting: MutableState<Boolean>,
    pendingBitmap: MutableState<Bitmap?>,
    monitorRect: MutableState<SharedViewerRect?>,
    windowW: MutableIntState,
    windowH: MutableIntState,
    fbW: MutableIntState,
    fbH: MutableIntState,
    frameSnapshot: MutableState<FrameSnapshot?>,
    pendingVersion: MutableIntState,
    frameVersion: MutableIntState,
) {
    isInteracting.value = false
    frameThrottle.end()
    // With nothing parked, only the flags are reset; otherwise the parked bitmap is laid out with
    // the current stored frame and window sizes, and its version becomes the drawn version.
    val bitmap = pendingBitmap.value ?: return
    pendingBitmap.value = null
    val layout = computeIntLayout(monitorRect.value, windowW.intValue, windowH.intValue, fbW.intValue, fbH.intValue)
    frameSnapshot.value = FrameSnapshot(bitmap.asImageBitmap(), layout)
    frameVersion.intValue = pendingVersion.intValue
}

/** 连接中才发；与上次发送的位置和按键完全相同时跳过。 */
internal fun safeSendPointer(
    sessionId: String,
    store: ViewerMultiWindowStore,
    connected: MutableState<Boolean>,
    lastSentX: MutableIntState,
    lastSentY: MutableIntState,
    lastSentMask: MutableIntState,
    x: Int,
    y: Int,
    mask: Int,
) {
    // Example: two moves that map to the same remote pixel with the same mask are sent once.
    // lastSent changes only after a send is attempted, so input dropped while disconnected or
    // without a client never counts as a duplicate later.
    if (!connected.value || (x == lastSentX.intValue && y == lastSentY.intValue && mask == lastSentMask.intValue)) return
    val client = store.client(sessionId) ?: return
    // Client exceptions are swallowed so a failed send cannot break the gesture loop.
    runCatching { client.sendPointer(x, y, mask) }
    lastSentX.intValue = x
    lastSentY.intValue = y
    lastSentMask.intValue = mask
}

internal fun safeSendClick(
    sessionId: String,
    store: ViewerMultiWindowStore,
    connected: MutableState<Boolean>,
    lastSentX: MutableIntState,
    lastSentY: MutableIntState,
    lastSentMask: MutableIntState,
    x: Int,
    y: Int,
    mask: Int,
) {
    // Both steps obey safeSendPointer's connection check and duplicate rule; once the press is
    // recorded, the mask-0 release differs from it and goes out.
    safeSendPointer(sessionId, store, connected, lastSentX, lastSentY, lastSentMask, x, y, mask)
    safeSendPointer(sessionId, store, connected, lastSentX, lastSentY, lastSentMask, x, y, 0)
}

/** 每格滚轮 = 带 buttonMask 按下 + 回到 restoreMask，至少一格。 */
internal fun safeSendScrollAt(
    sessionId: String,
    store: ViewerMultiWindowStore,
    connected: MutableState<Boolean>,
    x: Int,
    y: Int,
    buttonMask: Int,
    restoreMask: Int,
    pulses: Int,
) {
    // Unlike safeSendPointer, this neither checks nor updates lastSent, so every pulse is sent.
    // Example: buttonMask 8, restoreMask 1 and pulses 2 send 9, 1, 9, 1, keeping the left button
    // held. One runCatching wraps the loop, so a throw stops the remaining pulses.
    if (!connected.value) return
    val client = store.client(sessionId) ?: return
    runCatching {
        repeat(pulses.coerceAtLeast(1)) {
            client.sendPointer(x, y, restoreMask or buttonMask)
            client.sendPointer(x, y, restoreMask)
        }
    }
}

internal fun safeSendKey(sessionId: String, store: ViewerMultiWindowStore, connected: MutableState<Boolean>, keysym: Int, down: Boolean) {
    // Key down or up is sent exactly as given, with no duplicate check; client errors are
    // swallowed.
    if (!connected.value) return
    val client = store.client(sessionId) ?: return
    runCatching { client.sendKey(keysym, down) }
}

/**
 * Extra keys written by openDisplayWindow and read back by toDisplayLaunchParams and
 * listOpenViewerWindows.
 */
private const val EXTRA_SESSION_ID = "display_session_id"
private const val EXTRA_MONITOR_INDEX = "display_monitor_index"
private const val EXTRA_TITLE = "display_title"
private const val EXTRA_MAC_MODE = "display_mac_mode"
private const val EXTRA_WINDOW_NAME = "display_window_name"

/** 读出显示窗口的启动参数；缺少会话 ID 或显示器序号时为 null。 */
fun Intent.toDisplayLaunchParams(): DisplayLaunchParams? {
    val sessionId = getStringExtra(EXTRA_SESSION_ID)
    // The default of -1 makes a missing index fail the check below.
    val monitorIndex = getIntExtra(EXTRA_MONITOR_INDEX, -1)
    if (sessionId.isNullOrBlank() || monitorIndex < 0) return null
    // The title falls back to empty and macMode to false; the window-name extra is not read here.
    return DisplayLaunchParams(sessionId, monitorIndex, getStringExtra(EXTRA_TITLE).orEmpty(), getBooleanExtra(EXTRA_MAC_MODE, false))
}

/** 在新的任务窗口中打开会话的一个显示器。 */
fun openDisplayWindow(context: Context, session: ViewerSession, monitorIndex: Int, title: String, macMode: Boolean) {
    // A session gets its multi-window ID once and keeps it, so every display window of that
    // session uses the same store key.
    if (session.multiWindowSessionId.isBlank()) session.assignMultiWindowSessionId(UUID.randomUUID().toString())
    val sessionId = session.multiWindowSessionId
    val store = getViewerMultiWindowStore()
    store.register(sessionId, session.toVncClientLike())
    // Each window gets its own random name, stored both in the binding and in the intent, so
    // listOpenViewerWindows can map a task's base intent back to this binding.
    val windowName = UUID.randomUUID().toString()
    store.bind(ViewerWindowBinding(windowName, sessionId, monitorIndex, title))
    context.startActivity(
        Intent(context, DisplayActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            .putExtra(EXTRA_SESSION_ID, sessionId)
            .putExtra(EXTRA_MONITOR_INDEX, monitorIndex)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_MAC_MODE, macMode)
            .putExtra(EXTRA_WINDOW_NAME, windowName)
    )
}

@Suppress("DEPRECATION")
fun Activity.applyTaskLabel(label: String) = setTaskDescription(ActivityManager.TaskDescription(label))

/**
 * TaskInfo.taskId exists only from API 29; older releases fall back to persistentId.
 */
@Suppress("DEPRECATION")
private val ActivityManager.RecentTaskInfo.taskIdCompat: Int
    get() = if (Build.VERSION.SDK_INT >= 29) taskId else persistentId

/** 本应用已打开的窗口（任务），当前任务标为 isCurrent。 */
internal fun listOpenViewerWindows(context: Context): List<OpenViewerWindow> {
    // A task whose info cannot be read is dropped. The title prefers the store binding, then the
    // task's recents label, then the app name. Host comes from the bound session's latest frame
    // and is empty without one. When context is not an Activity, no window is marked current.
    val store = getViewerMultiWindowStore()
    val currentTaskId = (context as? Activity)?.taskId
    val appLabel = context.applicationInfo.loadLabel(context.packageManager).toString()
    return context.getSystemService(ActivityManager::class.java)?.appTasks.orEmpty().mapNotNull { task ->
        val info = runCatching { task.taskInfo }.getOrNull() ?: return@mapNotNull null
        val binding = info.baseIntent.getStringExtra(EXTRA_WINDOW_NAME)?.let { store.bindings[it] }
        OpenViewerWindow(
            taskId = info.taskIdCompat,
            title = binding?.title ?: info.taskDescription?.label?.toString() ?: appLabel,
            host = binding?.let { store.frames[it.sessionId]?.serverName }.orEmpty(),
            isCurrent = info.taskIdCompat == currentTaskId,
        )
    }
}

/** 把指定任务调到前台；任务已不在时返回 false。 */
fun moveToViewerWindow(context: Context, taskId: Int): Boolean = runCatching {
    // A missing task, a null ActivityManager or a failing taskInfo each end in an exception that
    // runCatching turns into false; first throws NoSuchElementException when nothing matches.
    context.getSystemService(ActivityManager::class.java)?.appTasks.orEmpty()
        .first { it.taskInfo.taskIdCompat == taskId }.moveToFront()
}.isSuccess

/**
 * Examples: ("Work", "pc-2") gives "Work · pc-2"; ("pc-2", "pc-2") or ("Work", "") gives the title
 * alone; ("", "pc-2") gives "pc-2"; both blank give an empty string.
 */
fun buildViewerWindowLabel(title: String, host: String): String = when {
    host.isBlank() || host == title -> title
    title.isBlank() -> host
    else -> "$title · $host"
}
