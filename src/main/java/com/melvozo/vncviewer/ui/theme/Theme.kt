/*
 * Wraps content in MaterialTheme and picks a dark or light color scheme from the system dark-mode
 * setting each time it recomposes.
 */
package com.melvozo.vncviewer.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only primary and secondary are set; every other role keeps the Material 3 default for its
 * scheme.
 */
private val LightColors = lightColorScheme(primary = Color(0xFF2E7D32), secondary = Color(0xFF55624C))
private val DarkColors = darkColorScheme(primary = Color(0xFF81C784), secondary = Color(0xFFBCCBAF))

@Composable
fun GreenTigerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content
    )
}
