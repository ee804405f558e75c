/*
 * Robolectric tests for the per-monitor display window. The main test follows the whole path:
 * openDisplayWindow produces the intent, the shared store holds the frame and the client,
 * DisplayActivity shows only its monitor, and a tap turns into pointer events on the registered
 * client. The other tests check that an intent without extras closes the activity, and check
 * computeIntLayout's scale-and-centre arithmetic. Native graphics mode is needed so drawing into
 * bitmaps yields real pixels.
 */
package com.melvozo.vncviewer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DisplayActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Advances the paused main looper 15 steps of 20 ms, about 300 ms of fake time, so posted
     * layout, drawing and touch work can run.
     */
    private fun pump() = repeat(15) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    @Test
    fun monitorWindowDrawsItsMonitorAndTapClicksTheMappedPoint() {
        // 打开“在新窗口打开”的显示器 1，得到启动 DisplayActivity 的 intent。
        val session = ViewerSession(app.filesDir.resolve("tigervnc").absolutePath)
        val viewer = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The asserted NEW_DOCUMENT flag means the monitor opens as its own document task rather
        // than inside the viewer's stack.
        openDisplayWindow(viewer, session, 1, "显示器 2", false)
        val intent = shadowOf(viewer).nextStartedActivity
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_DOCUMENT != 0)
        // The activity is built from the intent alone, yet it shows this frame and reaches this
        // client, so registering and publishing must use this same id.
        val sessionId = session.multiWindowSessionId

        // 会话发布 200x100 的帧：左半红（显示器 0），右半蓝（显示器 1）；记录发往会话的指针事件。
        val sent = mutableListOf<Triple<Int, Int, Int>>()
        val store = getViewerMultiWindowStore()
        // A recording client: every pointer event goes into sent as (x, y, button mask), and key
        // events are dropped.
        store.register(sessionId, object : VncClientLike {
            override fun sendPointer(x: Int, y: Int, mask: Int) { sent += Triple(x, y, mask) }
            override fun sendKey(keysym: Int, down: Boolean) {}
            override fun isServerLikelyMac() = false
        })
        val frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        Canvas(frame).drawRect(100f, 0f, 200f, 100f, Paint().apply { color = Color.BLUE })
        // Two monitor rects split the 200x100 frame into halves, and the window opened for index 1
        // must show only the blue right half.
        store.publishFrame(
            sessionId, "srv", true, 200, 100, frame,
            listOf(SharedViewerRect(0, 0, 100, 100), SharedViewerRect(100, 0, 100, 100)),
        )

        val activity = Robolectric.buildActivity(DisplayActivity::class.java, intent).setup().get()
        pump()
        val content = activity.findViewById<View>(android.R.id.content)!!
        val loc = IntArray(2).also { content.getLocationInWindow(it) }
        val cx = loc[0] + content.width / 2
        val cy = loc[1] + content.height / 2
        val decor = activity.window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(shot))
        // The centre pixel must be blue, and a sweep every 4 pixels must find no red. This proves
        // monitor 0 is cropped away, not just scaled down beside monitor 1.
        assertEquals(Color.BLUE, shot.getPixel(cx, cy))
        assertFalse((0 until shot.width step 4).any { x -> (0 until shot.height step 4).any { shot.getPixel(x, it) == Color.RED } })

        // 在画面中心轻点：显示器 1 的中心 (150, 50) 收到一次左键单击。
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share one down time and a 30 ms event time, which makes a short tap. The
            // touchscreen source selects the touch path.
            val ev = MotionEvent.obtain(t, t + 30, action, cx.toFloat(), cy.toFloat(), 0)
            ev.source = InputDevice.SOURCE_TOUCHSCREEN
            activity.dispatchTouchEvent(ev)
            pump()
        }
        // Mask 1 is the left button. There must be exactly one press, within 1 pixel of (150, 50),
        // the centre of the right half in frame coordinates. The last event must release every
        // button.
        val clicks = sent.filter { it.third == 1 }
        assertEquals(1, clicks.size)
        assertTrue("$sent", abs(clicks[0].first - 150) <= 1 && abs(clicks[0].second - 50) <= 1)
        assertEquals(0, sent.last().third)
    }

    @Test
    fun missingExtrasFinishTheActivity() {
        val intent = Intent(app, DisplayActivity::class.java)
        assertTrue(Robolectric.buildActivity(DisplayActivity::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun layoutKeepsAspectAndCropsTheMonitor() {
        // 400x400 窗口里放 100x50 的显示器：放大 4 倍成 400x200，上下居中。
        assertEquals(IntLayout(100, 0, 100, 50, 0, 100, 400, 200), computeIntLayout(SharedViewerRect(100, 0, 100, 50), 400, 400, 200, 50))
        // 没有显示器矩形时取整帧。
        assertEquals(IntLayout(0, 0, 200, 50, 0, 150, 400, 100), computeIntLayout(null, 400, 400, 200, 50))
    }
}
