/*
 * Enumerates the app's three screens: home, viewer and system settings.
 */
package com.melvozo.vncviewer

enum class AppScreen {
    Home,
    Viewer,
    SystemSettings
}
