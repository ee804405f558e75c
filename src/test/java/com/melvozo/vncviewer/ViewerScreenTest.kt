/*
 * Drives the whole app under Robolectric against a live VNC test server. Each test calls open to
 * launch MainActivity, fill the home form and connect, and then usually waits for the first remote
 * frame. Touches, text and dock buttons go in through the Compose test rule. The results are read
 * back from the remote X display: events recorded by RootEvents and the pointer position from
 * xdotool. Frames and toasts are posted to the main looper, so every wait goes through pumpUntil
 * rather than rule.waitUntil.
 */
package com.melvozo.vncviewer

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.down
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melvozo.vncviewer.data.ConnectionsRepository
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * NATIVE graphics mode makes View.draw produce real pixels, which pixelAt depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerScreenTest {
    /**
     * The rule is empty because open launches the activity itself through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Set through onActivity, and set again after recreate, so it always points at the live
     * activity.
     */
    private lateinit var activity: MainActivity

    /** Agrees, fills the home form with the VncAuth server and taps 连接. */
    private fun open(password: String): ActivityScenario<MainActivity> {
        // Marks the agreements as accepted before launch, so the activity opens straight onto the
        // connection form.
        ConnectionsRepository(ApplicationProvider.getApplicationContext<Application>()).agreementsAccepted = true
        return ActivityScenario.launch(MainActivity::class.java).also { s ->
            s.onActivity { activity = it }
            rule.onNodeWithText("地址").performTextInput("127.0.0.1:${TestHosts.vnc.port}")
            rule.onNodeWithText("密码").performTextInput(password)
            rule.onAllNodesWithText("连接")[0].performScrollTo().performClick()
        }
    }

    /** rule.waitUntil does not run the main looper, where the session posts its frames and the screen its toasts. */
    private fun waitFor(done: () -> Boolean) = assertTrue(pumpUntil(20_000) { rule.waitForIdle(); done() })

    /**
     * Depth-first search of the view tree that returns the first ImageView found, or null if there
     * is none.
     */
    private fun View.image(): ImageView? = this as? ImageView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.image() }

    /**
     * Draws the whole view into a new ARGB_8888 bitmap of its size and reads one pixel from it.
     */
    private fun pixelAt(view: View, x: Int, y: Int) =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(x, y)

    /**
     * xdotool prints fields separated by spaces, so the first two are the "x:…" and "y:…" pointer
     * coordinates.
     */
    private fun mouse() = TestHosts.x(TestHosts.vnc, "xdotool", "getmouselocation").split(" ").take(2)

    /**
     * Passes only once the image has a width and its centre pixel equals the expected frame
     * colour, so a blank or unlaid view never counts.
     */
    private fun waitForFrame() =
        waitFor { activity.window.decorView.image()?.let { it.width > 0 && pixelAt(it, it.width / 2, it.height / 2) == 0xFF3366CC.toInt() } == true }

    /** A dock button, first bringing back the dock when it has hidden itself. */
    private fun dockButton(label: String, substring: Boolean = false): SemanticsNodeInteraction {
        // The dock is present when at least one node matches; if none does, 菜单 is tapped to bring
        // it back.
        if (rule.onAllNodesWithText(label, substring).fetchSemanticsNodes().isEmpty()) rule.onNodeWithText("菜单").performClick()
        return rule.onNodeWithText(label, substring)
    }

    @Test
    fun connectsShowsTheFrameAndSendsTouchAndKeys() = open(TestHosts.VNC_PASSWORD).use {
        waitForFrame()
        val image = activity.window.decorView.image()!!
        // Where the fitted, centred 320×240 frame puts remote (80, 40) and (240, 40).
        val fit = minOf(image.width / 320f, image.height / 240f)
        // Integer truncation matches the scaled frame size. For a 1080×1920 view, fit = min(3.375,
        // 8) = 3.375, left = 0 and top = (1920 − 810) / 2 = 555. The +0.5 aims at the middle of
        // the remote pixel, so the tap maps back to exactly 80,40.
        val left = (image.width - (320 * fit).toInt()) / 2f; val top = (image.height - (240 * fit).toInt()) / 2f
        RootEvents(TestHosts.vnc).use { xev ->
            rule.onRoot().performTouchInput { click(Offset(left + 80.5f * fit, top + 40.5f * fit)) }
            rule.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.RequestFocus)
            rule.onNode(hasSetTextAction()).performTextInput("ab")
            rule.onNode(hasSetTextAction()).performTextReplacement(" a")
            dockButton("更多").performClick()
            rule.onNodeWithText("发送文本").performClick()
            rule.onNodeWithText("输入到远端的文本").performTextInput("中\n")
            rule.onNodeWithText("发送").performClick()
            // Remote events in order: the click, then key events in hex for the typed, replaced
            // and sent text.
            val expected = listOf("button 1 at 80,40", "key 61", "key 62", "key ff08", "key 1004e2d", "key ff0d")
            // Waits only for the count, then compares the lists exactly, so any extra or reordered
            // event fails the test.
            waitFor { xev.events().size >= expected.size }
            assertEquals(expected, xev.events())
            assertEquals(listOf("x:80", "y:40"), mouse())
            // The blank saved name took the server's desktop name.
            val name = ConnectionsRepository(activity).loadConnections().single().name
            assertTrue(name.isNotBlank() && name != "127.0.0.1:${TestHosts.vnc.port}")

            // In view mode, the tap at 240,40 must send nothing. The event list and pointer must
            // stay exactly as before.
            dockButton("查看模式").performClick()
            rule.onRoot().performTouchInput { click(Offset(left + 240.5f * fit, top + 40.5f * fit)) }
            // A fixed pause leaves time for any stray event to reach the server before the check.
            Thread.sleep(1000)
            rule.waitForIdle()
            assertEquals(expected, xev.events())
            assertEquals(listOf("x:80", "y:40"), mouse())
        }
    }

    @Test
    fun pickingTheSecondOfTwoSideBySideMonitorsZoomsToIt() = open(TestHosts.VNC_PASSWORD).use {
        waitForFrame()
        dockButton("屏幕").performClick()
        rule.onNodeWithText("编辑屏幕布局").performClick()
        rule.onNodeWithText("拆分屏幕").performClick()
        rule.onNodeWithText("保存布局").performClick()
        dockButton("屏幕").performClick()
        rule.onNodeWithText("屏幕 2").performClick()
        // The label reads "倍率 <n>x". A scale above 1 shows that the view zoomed in on half of the
        // frame.
        val label = dockButton("倍率", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        assertTrue(label, label.removePrefix("倍率 ").removeSuffix("x").toFloat() > 1f)
    }

    @Test
    fun heldNavKeyStopsRepeatingWhenThePadCloses() = open(TestHosts.VNC_PASSWORD).use {
        waitForFrame()
        RootEvents(TestHosts.vnc).use { xev ->
            val looper = shadowOf(Looper.getMainLooper())
            // down with no up keeps the key held.
            dockButton("←").performTouchInput { down(center) }
            // Runs 350 ms of main-looper time so the key starts repeating, and waits for at least
            // four events.
            looper.idleFor(Duration.ofMillis(350))
            waitFor { xev.events().size >= 4 }
            // The dock hides while the key is still held, and takes the pad with it.
            rule.mainClock.advanceTimeBy(3_000)
            waitFor { rule.onAllNodesWithText("←").fetchSemanticsNodes().isEmpty() }
            // Lets events already in flight arrive before the count is taken.
            pumpUntil(500) { false }
            val sent = xev.events().size
            // A second of looper time would produce more repeats if the key were still repeating,
            // so the count must stay unchanged.
            looper.idleFor(Duration.ofSeconds(1))
            pumpUntil(1000) { false }
            assertEquals(sent, xev.events().size)
        }
    }

    @Test
    fun rotationKeepsTheSessionAndBackEndsIt() = open(TestHosts.VNC_PASSWORD).use { scenario ->
        waitForFrame()
        // The session is taken from the ViewModel, which survives recreate, so the same object is
        // checked before and after rotation.
        val session = ViewModelProvider(activity)[ViewerViewModel::class.java].session
        scenario.recreate().onActivity { activity = it }
        assertTrue(session.connected)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor { activity.screen == AppScreen.Home }
        assertFalse(session.connected)
    }

    @Test
    fun wrongPasswordToastsAndReturnsHome() = open("wrong-pw").use {
        // Any toast counts; the test only checks that one appeared and that the screen is back at
        // Home.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(AppScreen.Home, activity.screen)
        assertTrue(rule.onAllNodesWithText("连接").fetchSemanticsNodes().isNotEmpty())
    }
}
