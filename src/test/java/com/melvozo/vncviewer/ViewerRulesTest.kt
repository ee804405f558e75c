/*
 * Tests the viewer's input and layout rules, both against a live server and on their own.
 * RootEvents runs xev on a real Xtigervnc root window and parses what the server delivered, and
 * pumpUntil turns Robolectric's paused main looper while waiting for results from other threads.
 * One test connects a real ViewerSession and sends synthetic touches through
 * handleViewerMotionEvent. The others check text diffs and keysyms, monitor rect clamping and
 * snapping, and the frame throttle.
 */
package com.melvozo.vncviewer

import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import com.melvozo.vncviewer.model.HostPort
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** xev on the display's root window: the buttons and keys the server delivered, in order. */
class RootEvents(vnc: TestHosts.Vnc) : AutoCloseable {
    private val lines = CopyOnWriteArrayList<String>()
    /**
     * stdbuf -oL line-buffers xev's output, so each event's lines arrive as the event happens
     * rather than when a buffer fills.
     */
    private val process = ProcessBuilder("stdbuf", "-oL", "xev", "-root", "-event", "keyboard", "-event", "button")
        .apply { environment()["DISPLAY"] = ":${vnc.display}" }.redirectErrorStream(true).start()

    init {
        // A daemon thread collects lines, and the 800 ms sleep gives xev time to start listening
        // on the root before anything is sent.
        Thread { process.inputStream.bufferedReader().forEachLine { lines += it } }.apply { isDaemon = true }.start()
        Thread.sleep(800)
    }

    /**
     * Non-greedy matches that cross line breaks pair each event header with its later fields. The
     * key group stays empty for button matches, so "ButtonPress ... root:(100,50) ... button 1"
     * becomes "button 1 at 100,50".
     */
    fun events(): List<String> = Regex("""ButtonPress event.*?root:\((\d+),(\d+)\).*?button (\d+)|KeyPress event.*?keysym 0x([0-9a-f]+)""",
        RegexOption.DOT_MATCHES_ALL).findAll(lines.joinToString("\n")).map {
        val (x, y, button, key) = it.destructured
        if (key.isEmpty()) "button $button at $x,$y" else "key $key"
    }.toList()

    override fun close() = process.destroy()
}

/** Pumps the paused main looper until [done] holds or the time is up. */
fun pumpUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Returns false on timeout instead of throwing, so the caller decides whether to assert.
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
    }
    return true
}

@RunWith(RobolectricTestRunner::class)
class ViewerRulesTest {
    // The 320×240 frame drawn at twice its size: view (x, y) is remote (x / 2, y / 2).
    private val placement = RemoteFramePlacement(IntSize(640, 480), IntOffset.Zero, IntSize(320, 240), IntSize(640, 480))

    /**
     * Down time is always 0, so the event time alone sets the press length that tells a tap from a
     * long press.
     */
    private fun one(action: Int, time: Long, x: Float, y: Float) = MotionEvent.obtain(0, time, action, x, y, 0)

    private fun two(action: Int, y: Float): MotionEvent {
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(2) { i -> MotionEvent.PointerCoords().apply { x = 200f + 100f * i; this.y = y } }
        // Two finger pointers at x 200 and 300 on the same y; their centre x of 250 maps to remote
        // 125 under the 2x placement.
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun tapLongPressAndTwoFingerScrollReachTheServer() {
        val vnc = TestHosts.openVnc
        val session = ViewerSession(ApplicationProvider.getApplicationContext<android.app.Application>().filesDir.path)
        // The connect runs on IO while pumpUntil keeps the main looper turning, until it completes
        // and returns true.
        val connect = GlobalScope.async(Dispatchers.IO) { session.connect(HostPort("127.0.0.1", vnc.port), null, null, null) }
        assertTrue(pumpUntil { connect.isCompleted } && connect.getCompleted())
        RootEvents(vnc).use { xev ->
            val state = ViewerInputState()
            // Control mode with edge clamping on and default zoom; the callback lambda does
            // nothing.
            fun send(e: MotionEvent) = handleViewerMotionEvent(e, placement, session, 3, state,
                ViewerInteractionMode.Control, ViewerZoomState(), {}, edgeClampEnabled = true)
            // A 100 ms tap at view (200, 100) maps to remote (100, 50) as button 1. A 700 ms hold
            // at (400, 200) becomes button 3 at (200, 100).
            send(one(MotionEvent.ACTION_DOWN, 0, 200f, 100f)); send(one(MotionEvent.ACTION_UP, 100, 200f, 100f))
            send(one(MotionEvent.ACTION_DOWN, 0, 400f, 200f)); send(one(MotionEvent.ACTION_UP, 700, 400f, 200f))
            // Two fingers 100 px up: two notches of 3 wheel-down clicks at the centre (250, 200).
            send(one(MotionEvent.ACTION_DOWN, 0, 200f, 300f))
            send(two(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f))
            send(two(MotionEvent.ACTION_MOVE, 200f)); send(one(MotionEvent.ACTION_UP, 900, 200f, 200f))
            // The pair's centre ends at view (250, 200), which is remote (125, 100), so all six
            // button-5 events land there.
            val expected = listOf("button 1 at 100,50", "button 3 at 200,100") + List(6) { "button 5 at 125,100" }
            pumpUntil { xev.events().size >= expected.size }
            assertEquals(expected, xev.events())
        }
        session.close()
    }

    @Test
    fun textDeltaAndKeysyms() {
        // The delta is the count removed from the end plus the text appended: hello to help! keeps
        // hel, drops 2 (lo) and adds p!. A surrogate pair counts as one removal.
        assertEquals(TextDelta(2, "p!"), buildTextDelta("hello", "help!"))
        assertEquals(TextDelta(1, ""), buildTextDelta("a\uD83D\uDE00", "a"))
        val keys = mutableListOf<Int>()
        sendCommittedText({ keysym, down -> if (down) keys += keysym }, "aé中\n")
        sendRemoteBackspace({ keysym, down -> if (down) keys += keysym }, 1)
        // a and é map to their code points, 中 maps to 0x01000000 plus U+4E2D, newline becomes
        // Return (0xff0d) and one backspace becomes 0xff08.
        assertEquals(listOf(0x61, 0xe9, 0x01004e2d, 0xff0d, 0xff08), keys)
    }

    @Test
    fun monitorRectsAreClampedAndSnapped() {
        // Edges outside the 320x240 frame are cut back to it, and a rect only 20 pixels wide is
        // rejected with null.
        assertEquals(Rect(0, 20, 100, 240), MonitorLayoutHelper.clampManualMonitorRect(Rect(-10, 20, 100, 500), 320, 240))
        assertNull(MonitorLayoutHelper.clampManualMonitorRect(Rect(0, 0, 20, 240), 320, 240))
        val rects = listOf(Rect(0, 0, 500, 500), Rect(510, 5, 995, 498))
        // The second rect, close to the first's size, is snapped to the same 500x500 and placed
        // right beside it at x 500.
        assertEquals(Rect(500, 0, 1000, 500), MonitorLayoutHelper.roundManualMonitorRectToCommonSize(rects[1], 1, rects, 1000, 500))
    }

    @Test
    fun interactionThrottleRendersAfterSevenSkipsAndKeepsThrottling() {
        // All within 80 ms: only the skip count forces a render.
        val throttle = InteractFrameThrottle().apply { begin() }
        val once = listOf(true) + List(7) { false }
        // The expected sequence is render, seven skips, render, seven skips, then render: 17
        // calls. Seven consecutive skips force the next call to render even inside the 80 ms
        // window.
        assertEquals(once + once + true, List(17) { throttle.shouldRender() })
    }
}
