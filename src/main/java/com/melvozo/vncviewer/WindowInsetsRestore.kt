/*
 * On dispose, the window is set to fit system windows again and its system bars are shown.
 */
package com.melvozo.vncviewer

import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class WindowInsetsRestore(private val window: Window?, private val view: View) : DisposableEffectResult {
    override fun dispose() {
        // With a null window, dispose does nothing.
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            WindowInsetsControllerCompat(window, view).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
