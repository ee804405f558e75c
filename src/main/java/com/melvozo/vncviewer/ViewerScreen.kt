/*
 * Draws a remote desktop frame full-screen and turns touch, mouse, soft keyboard and panel buttons
 * into input for a ViewerSession. A RemoteFramePlacement fits and centres the frame in the view,
 * and a ViewerZoomState scales and pans that base layout; the pair places the ImageView matrix and
 * maps touches back to remote pixels. handleViewerMotionEvent keeps per-gesture scratch values in
 * ViewerInputState, and the helpers clamp zoom, snap hand-drawn monitor rects and turn text into
 * key taps. ViewerScreen wires these together, connects once on entry and hides its chrome after a
 * delay.
 */
package com.melvozo.vncviewer

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.widget.ImageView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.melvozo.vncviewer.data.ConnectionsRepository
import com.melvozo.vncviewer.model.ConnectionItem
import com.melvozo.vncviewer.model.SshConnectionConfig
import com.melvozo.vncviewer.model.parseHostPort
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 触控模式：Control 操作远端，Inspect 只在本地平移缩放。 */
internal enum class ViewerInteractionMode { Control, Inspect }

/**
 * Scratch state of one touch gesture. handleEditMonitorPointerInput reuses the float fields while
 * the monitor layout is edited.
 */
internal class ViewerInputState {
    /**
     * Down position in view pixels, used for the slop test, for the first press of a drag and as
     * the start of an Inspect pan.
     */
    var touchStartX = 0f
    var touchStartY = 0f
    /**
     * touchMoved is set once the finger leaves the slop; touchDragging once a left-button press
     * went out, so the release knows to send button-up.
     */
    var touchMoved = false
    var touchDragging = false
    /**
     * multiTouch marks a gesture that had two fingers, which rules out a click on release;
     * pinching switches two-finger moves from scrolling to zooming.
     */
    var multiTouch = false
    var pinching = false
    /**
     * Zoom offset at touch down; a one-finger Inspect pan sets the offset to this plus the
     * finger's travel.
     */
    var panStartOffsetX = 0f
    var panStartOffsetY = 0f
    /**
     * Two-finger midpoint at the previous move; vertical travel since then feeds the scroll
     * residual.
     */
    var touchScrollLastX = 0f
    var touchScrollLastY = 0f
    /**
     * Vertical travel not yet turned into whole notches, carried from move to move and reset at
     * each second-finger down.
     */
    var touchScrollResidualY = 0f
    /**
     * Finger distance and zoom scale at the second touch; the pinch scale is pinchStartScale times
     * the current distance over this one.
     */
    var pinchStartDistance = 0f
    var pinchStartScale = 1f
    /**
     * Unzoomed layout point under the midpoint at the second touch, kept under the fingers'
     * midpoint while the zoom changes.
     */
    var pinchAnchorBaseX = 0f
    var pinchAnchorBaseY = 0f
}

/**
 * Sum of horizontal and vertical travel, in view pixels, a finger may move before the touch stops
 * being a tap.
 */
private const val TOUCH_SLOP_PX = 12f
/**
 * Press time, measured from downTime, at or above which a tap sends the right button (mask 4)
 * instead of the left.
 */
private const val LONG_PRESS_MS = 500L
/**
 * Finger travel per scroll notch: 120 px of two-finger travel sends two notches and keeps 24 px
 * for the next move.
 */
private const val SCROLL_NOTCH_PX = 48f
private const val MAX_VIEWER_ZOOM = 4f

/**
 * Zoom actions need a laid-out view and a drawn frame; while either size is zero they do nothing.
 */
internal fun canUseZoomViewer(placement: RemoteFramePlacement): Boolean =
    placement.viewerSize.width > 0 && placement.viewerSize.height > 0 &&
        placement.drawSize.width > 0 && placement.drawSize.height > 0

internal fun getViewerCenter(placement: RemoteFramePlacement): Pair<Float, Float> =
    placement.viewerSize.width / 2f to placement.viewerSize.height / 2f

/** Scale in 1..4; the pan never uncovers more than the zoomed viewer's own border. */
private fun clampViewerZoom(placement: RemoteFramePlacement, zoom: ViewerZoomState): ViewerZoomState {
    // Example: a 1000 px wide viewer at scale 3 may pan at most (3 - 1) * 1000 / 2 = 1000 px
    // either way; at scale 1 any offset is forced back to 0.
    val scale = zoom.scale.coerceIn(1f, MAX_VIEWER_ZOOM)
    val maxX = (scale - 1f) * placement.viewerSize.width / 2f
    val maxY = (scale - 1f) * placement.viewerSize.height / 2f
    return ViewerZoomState(scale, zoom.offsetX.coerceIn(-maxX, maxX), zoom.offsetY.coerceIn(-maxY, maxY))
}

/** The zoom that shows the base point (baseX, baseY) at the view point (viewX, viewY). */
private fun zoomAround(placement: RemoteFramePlacement, scale: Float, baseX: Float, baseY: Float, viewX: Float, viewY: Float): ViewerZoomState {
    // Solves view = centre + (base - centre) * s + offset for the offset. Example: centre 500,
    // base 600, view 500, s 2 gives offset -200; the clamp can still move the point if the pan
    // limit is reached.
    val (cx, cy) = getViewerCenter(placement)
    val s = scale.coerceIn(1f, MAX_VIEWER_ZOOM)
    return clampViewerZoom(placement, ViewerZoomState(s, viewX - cx - (baseX - cx) * s, viewY - cy - (baseY - cy) * s))
}

/**
 * One touch event of the viewer. Control: tap = left click, long press = right click, drag = left
 * drag, two fingers scroll (touchScrollStep notches per step) until they spread or close, then
 * zoom. Inspect: one finger pans, two fingers zoom and pan; nothing is sent.
 */
internal fun handleViewerMotionEvent(
    event: MotionEvent, placement: RemoteFramePlacement, session: ViewerSession, touchScrollStep: Int,
    inputState: ViewerInputState, sessionInteractionMode: ViewerInteractionMode, zoomState: ViewerZoomState,
    onUpdateZoomState: (ViewerZoomState) -> Unit, edgeClampEnabled: Boolean
): Boolean {
    val s = inputState
    val control = sessionInteractionMode == ViewerInteractionMode.Control
    // Every touch-to-remote mapping goes through the current zoom and the edge-clamp flag; a null
    // result means there is no remote point and nothing is sent.
    fun remote(x: Float, y: Float) = placement.mapToRemote(x, y, zoomState, edgeClampEnabled)
    // Lifts the left button at the last sent pointer position, and only when a drag press actually
    // went out.
    fun releaseDrag() {
        if (s.touchDragging) session.sendPointer(session.lastPointerX, session.lastPointerY, 0)
        s.touchDragging = false
    }
    when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            // Without edge clamp a touch beside the frame is not ours.
            if (control && remote(event.x, event.y) == null) return false
            // The scratch object is reused for every gesture, so each down resets the start point,
            // the pan origin and all flags.
            s.touchStartX = event.x; s.touchStartY = event.y
            s.panStartOffsetX = zoomState.offsetX; s.panStartOffsetY = zoomState.offsetY
            s.touchMoved = false; s.touchDragging = false; s.multiTouch = false; s.pinching = false
            // Paired with endInteraction on up or cancel; a down refused just above never begins
            // one.
            session.beginInteraction()
        }
        // Only the second finger starts two-finger handling, and a third changes nothing; any
        // one-finger drag is released first, so dragging never overlaps scrolling or zoom.
        MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
            releaseDrag()
            val cx = (event.getX(0) + event.getX(1)) / 2f; val cy = (event.getY(0) + event.getY(1)) / 2f
            val base = placement.toBaseViewerPoint(cx, cy, zoomState)
            // Inspect treats two fingers as a pinch straight away, while Control starts them as a
            // scroll.
            s.multiTouch = true; s.pinching = !control
            s.pinchStartDistance = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
            s.pinchStartScale = zoomState.scale; s.pinchAnchorBaseX = base.first; s.pinchAnchorBaseY = base.second
            s.touchScrollLastX = cx; s.touchScrollLastY = cy; s.touchScrollResidualY = 0f
        }
        MotionEvent.ACTION_MOVE -> if (s.multiTouch) {
            // After two fingers were down, moves are swallowed until the gesture ends, even once a
            // finger lifts, so the remaining finger neither drags nor pans.
            if (event.pointerCount < 2) return true
            val cx = (event.getX(0) + event.getX(1)) / 2f; val cy = (event.getY(0) + event.getY(1)) / 2f
            // The starting distance is floored at 1 px so two fingers landing on one spot still
            // give a finite ratio.
            val ratio = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) / s.pinchStartDistance.coerceAtLeast(1f)
            // Control reads two fingers as a scroll until their spread changes by 15 %.
            if (abs(ratio - 1f) > 0.15f) s.pinching = true
            if (s.pinching) {
                // Example: fingers 200 px apart at scale 1 spreading to 300 px give ratio 1.5 and
                // scale 1.5, with the starting midpoint's content kept under the current midpoint.
                onUpdateZoomState(zoomAround(placement, s.pinchStartScale * ratio, s.pinchAnchorBaseX, s.pinchAnchorBaseY, cx, cy))
            } else {
                s.touchScrollResidualY += cy - s.touchScrollLastY
                // A fast move can hold several notches; each pass sends one scroll of
                // touchScrollStep pulses at the current midpoint and removes 48 px from the
                // residual.
                while (abs(s.touchScrollResidualY) >= SCROLL_NOTCH_PX) {
                    // Fingers moving up scroll the page down: wheel down is mask 16, wheel up 8.
                    val up = s.touchScrollResidualY > 0f
                    remote(cx, cy)?.let { session.sendScrollAt(it.first, it.second, if (up) 8 else 16, 0, touchScrollStep) }
                    s.touchScrollResidualY += if (up) -SCROLL_NOTCH_PX else SCROLL_NOTCH_PX
                }
            }
            s.touchScrollLastX = cx; s.touchScrollLastY = cy
        } else {
            // Moves are ignored until the finger first leaves the slop; after that every move
            // counts, even back inside it.
            if (!s.touchMoved && abs(event.x - s.touchStartX) + abs(event.y - s.touchStartY) < TOUCH_SLOP_PX) return true
            s.touchMoved = true
            if (control) {
                // The press goes out at the down point, so the drag starts where the finger landed.
                if (!s.touchDragging) remote(s.touchStartX, s.touchStartY)?.let {
                    s.touchDragging = true
                    session.sendPointer(it.first, it.second, 1)
                }
                remote(event.x, event.y)?.let { session.sendPointer(it.first, it.second, 1) }
            } else if (zoomState.scale > 1f) {
                // Inspect pans only when zoomed in; at scale 1 the clamp would allow no offset
                // anyway.
                onUpdateZoomState(clampViewerZoom(placement, ViewerZoomState(zoomState.scale,
                    s.panStartOffsetX + event.x - s.touchStartX, s.panStartOffsetY + event.y - s.touchStartY)))
            }
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            // A click goes out only for a one-finger Control touch that never left the slop; a
            // cancel never clicks.
            if (event.actionMasked == MotionEvent.ACTION_UP && control && !s.multiTouch && !s.touchMoved) {
                remote(event.x, event.y)?.let {
                    session.sendClick(it.first, it.second, if (event.eventTime - event.downTime >= LONG_PRESS_MS) 4 else 1)
                }
            }
            // Up and cancel both lift an active drag and end the interaction, so no left button
            // stays pressed on the remote side.
            releaseDrag()
            session.endInteraction()
        }
    }
    // Actions not listed, such as one finger lifting while another stays down, are consumed as
    // well.
    return true
}

/** 手动显示器布局的约束与吸附（远端画面坐标）。 */
internal object MonitorLayoutHelper {
    /**
     * Smallest width and height, in frame pixels, a manual monitor rect may keep after clamping.
     */
    private const val MIN_SIZE = 32

    /** The rect cut to the frame; null when less than 32×32 is left or the corners crossed. */
    fun clampManualMonitorRect(rect: Rect, frameWidth: Int, frameHeight: Int): Rect? =
        Rect(max(0, rect.left), max(0, rect.top), min(frameWidth, rect.right), min(frameHeight, rect.bottom))
            .takeIf { it.width() >= MIN_SIZE && it.height() >= MIN_SIZE }

    /**
     * A released rect takes another monitor's size when it is within 2 % of the frame (at least
     * 8 px), then moves onto the nearest frame or monitor edge within the same distance.
     */
    fun roundManualMonitorRectToCommonSize(rect: Rect, index: Int, rects: List<Rect>, frameWidth: Int, frameHeight: Int): Rect {
        // Example: a 1920×1080 frame gives max(8, 1920 / 50 = 38) = 38 px.
        val tolerance = max(8, max(frameWidth, frameHeight) / 50)
        val others = rects.filterIndexed { i, _ -> i != index }
        val r = Rect(rect)
        // Only the first other monitor close enough in both dimensions is copied, and the rect
        // keeps its top-left corner.
        others.firstOrNull { abs(it.width() - r.width()) <= tolerance && abs(it.height() - r.height()) <= tolerance }
            ?.let { r.right = r.left + it.width(); r.bottom = r.top + it.height() }
        // For one axis, of all offsets that would put either side of the rect on a candidate edge,
        // takes the smallest within tolerance, or 0. Example: left at 1905, edge at 1920,
        // tolerance 38 gives +15.
        fun shift(start: Int, end: Int, edges: List<Int>) =
            edges.flatMap { listOf(it - start, it - end) }.filter { abs(it) <= tolerance }.minByOrNull { abs(it) } ?: 0
        r.offset(
            shift(r.left, r.right, listOf(0, frameWidth) + others.flatMap { listOf(it.left, it.right) }),
            shift(r.top, r.bottom, listOf(0, frameHeight) + others.flatMap { listOf(it.top, it.bottom) })
        )
        // When the snapped rect clamps to less than the minimum size, the rect as passed in is
        // returned unchanged.
        return clampManualMonitorRect(r, frameWidth, frameHeight) ?: rect
    }
}

/** Code points deleted from the end of the old text, then the text typed after the common prefix. */
internal data class TextDelta(val deletedCount: Int, val insertedText: String)

/**
 * Example: old "abc" and new "abXY" share "ab", so one code point is deleted and "XY" is typed;
 * the count is in code points so each deleted character gets one backspace.
 */
internal fun buildTextDelta(old: String, new: String): TextDelta {
    val common = old.commonPrefixWith(new).length
    return TextDelta(old.codePointCount(common, old.length), new.substring(common))
}

/**
 * A press immediately followed by its release.
 */
private fun tapKey(keySender: KeySender, keysym: Int) {
    keySender.sendKey(keysym, true)
    keySender.sendKey(keysym, false)
}

/**
 * One tap per count; zero or a negative count sends nothing.
 */
internal fun sendRemoteBackspace(keySender: KeySender, count: Int) = repeat(count) { tapKey(keySender, 0xff08) }

/** Latin-1 code points are their own X keysyms, the rest use 0x01000000 + code point; '\n' is Return. */
internal fun sendCommittedText(keySender: KeySender, text: String) = text.codePoints().forEach { cp ->
    tapKey(keySender, if (cp == '\n'.code) 0xff0d else if (cp < 0x100) cp else 0x01000000 + cp)
}

/**
 * Rounds to one decimal: 1.25 gives 12.5, rounded to 13, shown as 1.3x, and 2 shows as 2.0x.
 */
internal fun getZoomButtonLabel(scale: Float): String = "${(scale * 10f).roundToInt() / 10f}x"

@Composable
internal fun ViewerChromeButton(label: String, onClick: () -> Unit, selected: Boolean = false) {
    val padding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
    // A selected button is filled; the rest are plain text in white so they read on the dark
    // chrome.
    if (selected) FilledTonalButton(onClick, contentPadding = padding) { Text(label) }
    else TextButton(onClick, contentPadding = padding) { Text(label, color = Color.White) }
}

/** Arrow keys and the keys beside them; a held key repeats. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ViewerNavigationPad(keySender: KeySender) {
    // Label and keysym pairs, laid out in this order.
    val keys = listOf("←" to 0xff51, "↑" to 0xff52, "↓" to 0xff54, "→" to 0xff53, "Esc" to 0xff1b, "Tab" to 0xff09,
        "Home" to 0xff50, "End" to 0xff57, "PgUp" to 0xff55, "PgDn" to 0xff56, "Del" to 0xffff, "回车" to 0xff0d)
    FlowRow(Modifier.fillMaxWidth(), Arrangement.Center) {
        keys.forEach { (label, keysym) ->
            val currentOnClick = rememberUpdatedState({ tapKey(keySender, keysym) })
            Box(Modifier.padding(2.dp).background(Color(0x33FFFFFF), RoundedCornerShape(6.dp))
                .pointerInput(Unit) { awaitEachGesture { awaitNavPadTap(currentOnClick) } }
                .padding(horizontal = 12.dp, vertical = 8.dp)) { Text(label, color = Color.White) }
        }
    }
}

/** A bottom sheet over a dimmed viewer; a tap on the dim area dismisses it. */
@Composable
private fun ViewerPanel(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // The dim layer is drawn before the sheet, so the sheet catches its own taps and only taps
        // outside it dismiss.
        Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onDismiss))
        Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)) {
            // The sheet content scrolls when it is taller than the screen.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), content = content)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ViewerScreen(
    session: ViewerSession, repository: ConnectionsRepository, connections: MutableState<List<ConnectionItem>>,
    selectedConnectionId: MutableState<String>, connName: MutableState<String>, address: MutableState<String>,
    user: MutableState<String>, password: MutableState<String>, touchScrollStep: MutableIntState,
    macMode: MutableState<Boolean>, sshConfig: MutableState<SshConnectionConfig>, edgeClampEnabled: MutableState<Boolean>,
    ctrlPassthrough: MutableState<Boolean>, showToast: (String) -> Unit, onBack: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // True only for a saved connection marked view-only; an address not in the saved list gets
    // full control.
    val viewOnly = connections.value.find { it.id == selectedConnectionId.value }?.viewOnly == true
    // Saved across re-creation, so a rotation neither reconnects nor adopts the name again.
    val autoConnectAttempted = rememberSaveable(init = AutoConnectAttemptedState)
    val didAdoptServerName = rememberSaveable(init = DidAdoptServerNameState)
    // These states use plain remember, so they reset when the activity is re-created; only the two
    // saveable flags above survive that.
    val interactionMode = remember(calculation = ViewerScreenInteractionModeState)
    val zoomScale = remember(calculation = ViewerScreenZoomScaleState)
    val zoomOffsetX = remember(calculation = ViewerScreenZoomOffsetXState)
    val zoomOffsetY = remember(calculation = ViewerScreenZoomOffsetYState)
    val chromeVisible = remember(calculation = ChromeVisibleState)
    val chromeHideDelayMs = remember(calculation = ChromeHideDelayMsState)
    val chromeHideNonce = remember(calculation = ChromeHideNonceState)
    val hasRevealedChrome = remember(calculation = ViewerScreenHasRevealedChromeState)
    val showControls = remember(calculation = ViewerScreenShowControlsState)
    val fullscreen = remember(calculation = ViewerScreenFullscreenState)
    val showNavigationPad = remember(calculation = ViewerScreenShowNavigationPadState)
    val showDisplaySheet = remember(calculation = ViewerScreenShowDisplaySheetState)
    val showSessionList = remember(calculation = ViewerScreenShowSessionListState)
    val isEditingMonitors = remember(calculation = ViewerScreenIsEditingMonitorsState)
    val softInputFieldValue = remember(calculation = ViewerScreenSoftInputFieldValueState)
    val softInputCommittedText = remember(calculation = ViewerScreenSoftInputCommittedTextState)
    val pendingText = remember(calculation = PendingTextState)
    val sendTextDialog = remember { mutableStateOf(false) }
    // Mirrors canSendInput for the soft-input handler, which is created once and so needs a state
    // rather than the recomposed value.
    val inputConnected = remember { mutableStateOf(false) }
    val frameImageView = remember { mutableStateOf<ImageView?>(null) }
    val viewSize = remember { mutableStateOf(IntSize.Zero) }
    // One scratch object kept in a state, shared by the touch handler and the monitor editor.
    val inputState = remember { mutableStateOf(ViewerInputState()) }
    val editMonitorsRects = remember { mutableStateOf<List<Rect>>(emptyList()) }
    // Index of the rect being dragged in the editor; reset to -1 each time editing starts.
    val editMonitorDragIndex = remember { mutableIntStateOf(-1) }
    val softInputFocus = remember { FocusRequester() }

    // The session's bitmap is read on each recomposition, and its size drives the layout below.
    val bitmap = session.bitmap
    val frameSize = if (bitmap != null) IntSize(bitmap.width, bitmap.height) else IntSize.Zero
    // The frame fits the view and is centred in it.
    val placement = remember(viewSize.value, frameSize) {
        val (viewW, viewH) = viewSize.value
        val fit = if (frameSize.width > 0 && frameSize.height > 0) min(viewW / frameSize.width.toFloat(), viewH / frameSize.height.toFloat()) else 0f
        val draw = IntSize((frameSize.width * fit).toInt(), (frameSize.height * fit).toInt())
        RemoteFramePlacement(draw, IntOffset((viewW - draw.width) / 2, (viewH - draw.height) / 2), frameSize, viewSize.value)
    }
    // Rebuilt from three states on every recomposition; updateZoomState writes all three back,
    // which brings the next recomposition.
    val zoomState = ViewerZoomState(zoomScale.value, zoomOffsetX.value, zoomOffsetY.value)
    val updateZoomState: (ViewerZoomState) -> Unit = { zoomScale.value = it.scale; zoomOffsetX.value = it.offsetX; zoomOffsetY.value = it.offsetY }
    val zoomMapper = ZoomPointMapper(placement, zoomState)
    // Frame pixel to unzoomed view position: scale by the fit and add the centring offset.
    fun frameToBase(x: Int, y: Int) = Pair(placement.offset.x + x * placement.drawSize.width / frameSize.width.toFloat(),
        placement.offset.y + y * placement.drawSize.height / frameSize.height.toFloat())
    // Frame pixel to on-screen position with the zoom applied, used to place the image and the
    // monitor outlines.
    fun frameToView(x: Int, y: Int) = frameToBase(x, y).let { zoomMapper(it.first, it.second) }
    // Zooms about the view centre, keeping the content now at the centre there; at scale 2 the
    // zoom-in factor of 1.25 gives 2.5.
    fun zoomBy(factor: Float) {
        if (!canUseZoomViewer(placement)) return
        val (cx, cy) = getViewerCenter(placement)
        val (baseX, baseY) = placement.toBaseViewerPoint(cx, cy, zoomState)
        updateZoomState(zoomAround(placement, zoomState.scale * factor, baseX, baseY, cx, cy))
    }
    // Centres the chosen monitor and zooms until it fills the view on its tighter side, then makes
    // it current and closes the sheet, even when zooming is not possible.
    val zoomToMonitor: (Rect) -> Unit = { rect ->
        if (canUseZoomViewer(placement) && !rect.isEmpty) {
            val (cx, cy) = getViewerCenter(placement)
            val (baseX, baseY) = frameToBase(rect.centerX(), rect.centerY())
            // The monitor's drawn rect fills the viewer.
            val fit = placement.drawSize.width / frameSize.width.toFloat()
            // Example: a 1920×1080 monitor drawn at fit 0.5 is 960×540; in a 1000×800 view the
            // scale is min(1.04, 1.48) ≈ 1.04.
            val scale = min(placement.viewerSize.width / (rect.width() * fit), placement.viewerSize.height / (rect.height() * fit))
            updateZoomState(zoomAround(placement, scale, baseX, baseY, cx, cy))
        }
        session.setCurrentMonitor(rect)
        showDisplaySheet.value = false
    }
    // The title falls back from the connection name to the server's name, then to the address.
    val title = connName.value.ifBlank { session.serverName.ifBlank { address.value } }
    // Either the user's setting or the session's own guess marks the server as a Mac.
    fun isMac() = macMode.value || session.isServerLikelyMac()
    // Ctrl passthrough holds Ctrl (Command, as Super, on a Mac) on the remote while it is on.
    fun ctrlKeysym() = if (isMac()) 0xffeb else 0xffe3
    // Input needs a live connection that is not marked view-only.
    val canSendInput = session.connected && !viewOnly
    // Runs after every successful composition, so the soft-input handler sees the current value.
    SideEffect { inputConnected.value = canSendInput }

    // The flag is set before any suspending work, so a re-creation in the middle of connecting
    // does not start a second attempt.
    LaunchedEffect(Unit) {
        if (autoConnectAttempted.value) return@LaunchedEffect
        autoConnectAttempted.value = true
        // A connection still open gives way to the one chosen now.
        if (session.connected) session.disconnect()
        // Any layout saved for this connection goes to the session before connecting; the second
        // argument is true exactly when one was found.
        val manualMonitors = repository.loadManualMonitors(selectedConnectionId.value)
        session.setFallbackMonitors(manualMonitors, manualMonitors != null)
        val hostPort = parseHostPort(address.value)
        // A blank user becomes null; an unparsable address or a failed connect reports the failure
        // and returns home.
        if (hostPort == null || !session.connect(hostPort, user.value.ifBlank { null }, password.value, sshConfig.value)) {
            // Like the session's own callbacks, the toast and the way home run on the main thread.
            withContext(Dispatchers.Main) {
                reportConnectFailure(showToast, session, null)
                onBack()
            }
            return@LaunchedEffect
        }
        // With passthrough left on, the held key is pressed again on the new connection, using the
        // key chosen for Mac servers when that applies.
        if (ctrlPassthrough.value) session.sendKey(ctrlKeysym(), true)
        // The server name goes into a saved connection only once, and only when that connection
        // has no name; the list is reloaded so home shows it.
        if (!didAdoptServerName.value) {
            didAdoptServerName.value = true
            val saved = connections.value.find { it.id == selectedConnectionId.value }
            if (session.serverName.isNotBlank() && saved != null && saved.name.isBlank()) {
                connName.value = session.serverName
                repository.saveConnection(saved.copy(name = session.serverName))
                connections.value = repository.loadConnections()
            }
        }
    }
    // Keyed on the session, so the disconnect callback is set again if the session object changes,
    // and disposal goes to DisconnectCallbackDisposable.
    DisposableEffect(session) {
        session.onDisconnected = ViewerErrorHandler(showToast, session, onBack)
        DisconnectCallbackDisposable(session)
    }
    DisposableEffect(session) { ViewerSessionDisposable(session, repository, ctrlPassthrough, context as? Activity) }
    // Restarts when the ImageView appears; snapshotFlow emits whenever the state read inside
    // FrameVersionGetter changes, and the collector is handed the ImageView state.
    LaunchedEffect(frameImageView.value) {
        snapshotFlow(FrameVersionGetter(session)).collect(FrameBitmapCollector(frameImageView, session))
    }
    // After every composition the frame's corners are mapped through the zoom and the bitmap is
    // stretched onto that rectangle, so the image follows each pan and zoom.
    SideEffect {
        if (frameSize.width <= 0 || frameSize.height <= 0) return@SideEffect
        val (left, top) = frameToView(0, 0)
        val (right, bottom) = frameToView(frameSize.width, frameSize.height)
        frameImageView.value?.imageMatrix = Matrix().apply {
            setRectToRect(RectF(0f, 0f, frameSize.width.toFloat(), frameSize.height.toFloat()), RectF(left, top, right, bottom), Matrix.ScaleToFit.FILL)
        }
    }

    // The handlers below are built once, so they read placement, zoom and mode through these
    // updated states instead of captured values.
    val latestPlacement = rememberUpdatedState(placement)
    val latestZoomState = rememberUpdatedState(zoomState)
    val latestUpdateZoomState = rememberUpdatedState(updateZoomState)
    // A view-only connection behaves like Inspect mode: nothing is sent.
    val latestInteractionMode = rememberUpdatedState(if (viewOnly) ViewerInteractionMode.Inspect else interactionMode.value)
    // Remembered once per screen; the ImageView's touch listener below calls this same instance.
    val motionHandler = remember {
        ViewerMotionEventHandler(latestPlacement, session, touchScrollStep, inputState, latestInteractionMode,
            latestZoomState, latestUpdateZoomState, edgeClampEnabled.value)
    }
    // Installs the activity-wide mouse handler while this screen shows this session; disposal is
    // handed to ClearMotionHandlerDisposable.
    DisposableEffect(session) {
        // Reused buffer for the ImageView's window position, refilled on each event.
        val location = IntArray(2)
        // Mouse events come in window coordinates.
        fun toRemote(x: Float, y: Float, clamp: Boolean): Pair<Int, Int>? {
            frameImageView.value?.getLocationInWindow(location)
            return latestPlacement.value.mapToRemote(x - location[0], y - location[1], latestZoomState.value, clamp)
        }
        val mapper = object : PointMapper {
            // Clamped mapping for the sent position; when even that yields no point, the last sent
            // pointer position is reused.
            override fun mapToRemote(x: Float, y: Float) = toRemote(x, y, true) ?: (session.lastPointerX to session.lastPointerY)
        }
        val sender = object : ViewerMouseEventSender {
            override fun sendPointer(x: Int, y: Int, buttonMask: Int) = session.sendPointer(x, y, buttonMask)
            override fun sendScrollAt(x: Int, y: Int, buttonMask: Int, restoreMask: Int, pulses: Int) =
                session.sendScrollAt(x, y, buttonMask, restoreMask, pulses)
            override val lastPointerX get() = session.lastPointerX
            override val lastPointerY get() = session.lastPointerY
        }
        // Mouse input is taken only in Control mode, and outside the frame only with edge clamp
        // on, where the pointer moves but buttons are held back; a false result lets the activity
        // dispatch the event itself.
        activeGenericMotionHandler = { event ->
            val inside = toRemote(event.x, event.y, false) != null
            latestInteractionMode.value == ViewerInteractionMode.Control && (inside || edgeClampEnabled.value) &&
                handleViewerMouseEvent(event, mapper, sender, deferSend = !inside)
        }
        ClearMotionHandlerDisposable()
    }
    val window = (context as? Activity)?.window
    // Keyed on the flag, so each toggle disposes the previous effect through WindowInsetsRestore
    // before the new one runs.
    DisposableEffect(fullscreen.value) {
        if (fullscreen.value && window != null) {
            // Content is laid out behind the system bars before they are hidden, so the frame can
            // use the freed space.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowInsetsControllerCompat(window, view).hide(WindowInsetsCompat.Type.systemBars())
        }
        WindowInsetsRestore(window, view)
    }
    // The chrome is revealed once, on the first connection this screen instance sees.
    LaunchedEffect(session.connected) {
        if (session.connected && !hasRevealedChrome.value) {
            hasRevealedChrome.value = true
            chromeVisible.value = true
        }
    }
    // While any panel or dialog is open the chrome stays up.
    val panelOpen = showControls.value || showDisplaySheet.value || showSessionList.value || sendTextDialog.value
    // Keyed on the nonce, so each bump cancels the pending delay and starts a fresh one; touches
    // on the dock keep the chrome up this way.
    LaunchedEffect(chromeVisible.value, chromeHideNonce.intValue, panelOpen) {
        if (chromeVisible.value && !panelOpen) {
            delay(chromeHideDelayMs.value)
            chromeVisible.value = false
        }
    }
    // May be null; the clipboard actions below then only show their toasts.
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    val chromeColor = Color(0xCC202020)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The frame is an ImageView with a matrix scale type, so the SideEffect above alone
        // decides where the bitmap is drawn.
        AndroidView(
            factory = { ctx ->
                ImageView(ctx).apply {
                    scaleType = ImageView.ScaleType.MATRIX
                    // Touches on the frame go through the remembered handler, whose result decides
                    // whether the view consumes them.
                    setOnTouchListener { _, event -> motionHandler(event) }
                    // Publishing the view restarts the frame collector and gives the mouse mapping
                    // a view to measure.
                    frameImageView.value = this
                }
            },
            modifier = Modifier.fillMaxSize().onSizeChanged { viewSize.value = it },
            update = ViewerScreenImageViewNoOp
        )
        // An invisible 1 dp text field that takes the soft keyboard; the keyboard button focuses
        // it, and its handler is created once and given inputConnected as a state.
        BasicTextField(
            softInputFieldValue.value,
            remember { DisplayScreenSoftInputHandler(session, inputConnected, softInputFieldValue, softInputCommittedText) },
            Modifier.size(1.dp).alpha(0f).focusRequester(softInputFocus)
        )
        if (!session.connected) {
            Text(if (session.connecting) "连接中…" else "未连接", Modifier.align(Alignment.Center), color = Color.White)
        }
        if (isEditingMonitors.value) {
            // Keyed on placement and zoom, so the editing gesture restarts with fresh values after
            // any layout or zoom change.
            Canvas(Modifier.fillMaxSize().pointerInput(placement, zoomState) {
                awaitPointerEventScope {
                    handleEditMonitorPointerInput(placement, zoomState, frameSize, inputState.value, editMonitorsRects, editMonitorDragIndex)
                }
            }) {
                // The outlines follow pan and zoom because each corner goes through frameToView.
                editMonitorsRects.value.forEach { rect ->
                    val (left, top) = frameToView(rect.left, rect.top)
                    val (right, bottom) = frameToView(rect.right, rect.bottom)
                    drawRect(Color(0xFFFFC107), Offset(left, top), Size(right - left, bottom - top), style = Stroke(3.dp.toPx()))
                }
            }
            Row(Modifier.align(Alignment.TopCenter).background(chromeColor)) {
                // Splits the last rect at its centre X into left and right halves; the list is
                // never empty because editing starts from the monitors or the whole frame.
                ViewerChromeButton("拆分屏幕", onClick = {
                    val last = editMonitorsRects.value.last()
                    editMonitorsRects.value = editMonitorsRects.value.dropLast(1) +
                        Rect(last.left, last.top, last.centerX(), last.bottom) + Rect(last.centerX(), last.top, last.right, last.bottom)
                })
                // Saving applies the layout to the live session and stores it for this connection.
                ViewerChromeButton("保存布局", onClick = {
                    session.setFallbackMonitors(editMonitorsRects.value, true)
                    repository.saveManualMonitors(selectedConnectionId.value, editMonitorsRects.value)
                    isEditingMonitors.value = false
                })
                ViewerChromeButton("取消", onClick = { isEditingMonitors.value = false })
            }
        } else if (chromeVisible.value) {
            Row(Modifier.align(Alignment.TopCenter).fillMaxWidth().background(chromeColor).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // -1 when the current monitor rect is not in the list, and then the plain title is
                // shown.
                val monitorIndex = session.monitors.indexOf(session.currentMonitorRect)
                Text(if (monitorIndex < 0) title else "$title · 屏幕 ${monitorIndex + 1}", Modifier.weight(1f), color = Color.White, maxLines = 1)
                ViewerChromeButton("会话", onClick = { showSessionList.value = true })
            }
            // Any touch on the dock restarts the hide delay.
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(chromeColor).pointerInput(Unit) {
                // Each event is read on the Initial pass without being consumed, so the dock's
                // buttons still get their taps.
                awaitPointerEventScope { while (true) { awaitPointerEvent(PointerEventPass.Initial); chromeHideNonce.intValue++ } }
            }) {
                // The pad sends keys through the session, so it is hidden for view-only
                // connections.
                if (showNavigationPad.value && !viewOnly) ViewerNavigationPad(session)
                FlowRow(Modifier.fillMaxWidth(), Arrangement.Center) {
                    ViewerBottomDockModeGroup(
                        interactionMode = latestInteractionMode.value,
                        onSetControl = { interactionMode.value = ViewerInteractionMode.Control },
                        onSetInspect = { interactionMode.value = ViewerInteractionMode.Inspect },
                        onShowKeyboard = { softInputFocus.requestFocus(); keyboard?.show() },
                        showNavigationPad = showNavigationPad.value,
                        onToggleNavigationPad = { showNavigationPad.value = it },
                        onShowMore = { showControls.value = true }
                    )
                    // Quick zoom resets to 1x once past 1.05 and otherwise doubles about the
                    // centre; the other two buttons step by 1.25 each way.
                    ViewerBottomDockZoomGroup(
                        onZoomOut = { zoomBy(1f / 1.25f) }, zoomScale = zoomScale.value,
                        onQuickZoom = { if (zoomScale.value > 1.05f) updateZoomState(ViewerZoomState()) else zoomBy(2f) },
                        onZoomIn = { zoomBy(1.25f) },
                        showDisplayEntry = session.monitors.isNotEmpty(), onShowDisplay = { showDisplaySheet.value = true }
                    )
                }
            }
        } else {
            // With the chrome hidden, a lone menu button stays in the corner; it shows the chrome
            // and restarts its hide delay.
            Box(Modifier.align(Alignment.TopEnd).padding(8.dp).background(chromeColor, RoundedCornerShape(8.dp))) {
                ViewerChromeButton("菜单", onClick = { chromeVisible.value = true; chromeHideNonce.intValue++ })
            }
        }

        if (showControls.value) ViewerPanel(onDismiss = { showControls.value = false }) {
            // Levels 0 and 1 are reported as unencrypted and anything from 2 up as tunnelled over
            // SSH.
            val level = session.securityLevel
            val securityText = when (level) { 0 -> "无密码，未加密"; 1 -> "密码认证，未加密"; else -> "SSH 隧道加密" }
            val securityMessage = if (level >= 2) "画面与输入经 SSH 隧道加密传输" else "画面与输入未加密传输，请勿输入敏感信息"
            TextButton(onClick = ViewerControlSecurityToastAction(showToast, securityMessage)) { ViewerControlSecurityLabel(securityText) }
            TextButton(onClick = { fullscreen.value = !fullscreen.value }) { ViewerControlFullscreenLabel(fullscreen.value) }
            if (!viewOnly) {
                TextButton(onClick = { showControls.value = false; sendTextDialog.value = true }) { Text("发送文本") }
                // Only the first clip item is sent, coerced to text; an empty or missing clip
                // gives a toast instead.
                TextButton(onClick = {
                    val text = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
                    if (text.isEmpty()) showToast("本机剪贴板为空") else { session.pushClipboard(text); showToast("已发送到远端剪贴板") }
                }) { Text("发送本机剪贴板") }
                // Toggling saves the setting and presses or releases the key at once, so the
                // remote key state matches the switch.
                TextButton(onClick = {
                    val on = !ctrlPassthrough.value
                    ctrlPassthrough.value = on
                    repository.ctrlPassthrough = on
                    session.sendKey(ctrlKeysym(), on)
                }) { Text("${if (isMac()) "Command" else "Ctrl"} 穿透：${if (ctrlPassthrough.value) "开" else "关"}") }
            }
            // Asks the server for its clipboard, then gets the text in the coroutine; an empty
            // result is reported instead of copied.
            TextButton(onClick = {
                scope.launch {
                    session.requestClipboard()
                    val text = RemoteClipboardTextLambda(session)(this)
                    if (text.isEmpty()) showToast("远端剪贴板为空") else {
                        clipboard?.setPrimaryClip(ClipData.newPlainText("VNC", text))
                        showToast("已复制远端剪贴板")
                    }
                }
            }) { Text("获取远端剪贴板") }
            // Disconnects explicitly before going home.
            TextButton(onClick = { session.disconnect(); onBack() }) { Text("断开连接") }
        }
        if (showDisplaySheet.value) ViewerPanel(onDismiss = { showDisplaySheet.value = false }) {
            session.monitors.forEachIndexed { index, rect ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = ViewerDisplayMonitorSelectAction(zoomToMonitor, rect), modifier = Modifier.weight(1f)) { ViewerDisplayIndexLabel(index) }
                    // Opens the monitor at this index in its own window through openDisplayWindow.
                    TextButton(onClick = { openDisplayWindow(context, session, index, title, macMode.value) }) { Text("在新窗口打开") }
                }
            }
            // Editing works on copies of the session's monitors, so unsaved edits leave the
            // session unchanged; with no monitors it starts from one rect covering the frame.
            TextButton(onClick = {
                editMonitorsRects.value = session.monitors.map { Rect(it) }.ifEmpty { listOf(Rect(0, 0, frameSize.width, frameSize.height)) }
                editMonitorDragIndex.intValue = -1
                isEditingMonitors.value = true
                showDisplaySheet.value = false
            }) { Text("编辑屏幕布局") }
        }
        // Lists the open viewer windows; picking one switches to it through
        // ViewerWindowSwitchAction.
        if (showSessionList.value) ViewerPanel(onDismiss = ViewerSessionListCloseAction(showSessionList)) {
            listOpenViewerWindows(context).forEach { windowInfo ->
                TextButton(onClick = ViewerWindowSwitchAction(windowInfo, context, showToast, showSessionList)) { ViewerWindowLabel(windowInfo) }
            }
            TextButton(onClick = ViewerSessionListCloseAction(showSessionList)) { Text("关闭") }
        }
        // pendingText lives in remembered state, so typed text is still there when the dialog
        // opens again.
        if (sendTextDialog.value) AlertDialog(
            onDismissRequest = CloseSendTextDialogAction(sendTextDialog),
            confirmButton = { TextButton(onClick = SendTextAction(session, pendingText, sendTextDialog)) { Text("发送") } },
            dismissButton = { TextButton(onClick = CloseSendTextDialogAction(sendTextDialog)) { Text("取消") } },
            title = { Text("发送文本") },
            text = { OutlinedTextField(pendingText.value, PendingTextChange(pendingText), label = { Text("输入到远端的文本") }) }
        )
    }
}
