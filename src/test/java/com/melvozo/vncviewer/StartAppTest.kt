/*
 * Starts MainActivity and runs its main looper for about a second of real time. It then composites
 * every window the app has attached into one bitmap the size of the decor view and saves it as a
 * PNG. The test passes when the file is non-empty and the activity is not finishing.
 */
package com.melvozo.vncviewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManagerGlobal
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The README's start command: launches MainActivity, lets it run, writes target/screenshots/main.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun startsAndShowsTheHomeScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Real sleeps between idles let work on other threads post back before the next idle
        // drains the queue.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Every window of the app (the first start's agreements consent is a dialog window), centred.
        for (window in WindowManagerGlobal.getInstance().windowViews) {
            canvas.save()
            // A window smaller than the decor view, such as the consent dialog, is centred by
            // offsetting half the size difference. save and restore stop each translation from
            // adding to the next.
            canvas.translate((view.width - window.width) / 2f, (view.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        val out = File("target/screenshots/main.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(out.length() > 0 && !activity.isFinishing)
    }
}
