package com.melvozo.vncviewer

import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.melvozo.vncviewer.ui.theme.GreenTigerTheme

class DisplayActivity : MouseSafeActivity() {
    /**
     * Reads activeDisplayGenericMotionHandler on every call, so the handler in use at that moment
     * is returned.
     */
    override fun mouseHandler(): ((MotionEvent) -> Boolean)? = activeDisplayGenericMotionHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // Without valid launch params the activity finishes and returns before setting any
        // content.
        val display = intent.toDisplayLaunchParams() ?: return finish()
        // A blank title falls back to the default label.
        applyTaskLabel(display.title.ifBlank { "显示窗口" })

        setContent {
            GreenTigerTheme {
                DisplayScreen(display)
            }
        }
    }
}
