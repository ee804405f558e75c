/*
 * Acts as a no-argument callback that calls openExternalLink with the held Context and the fixed
 * repository URL.
 */
package com.melvozo.vncviewer

import android.content.Context

internal class OpenGithubAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openExternalLink(context, "https://github.com/example-vendor/vnc-viewer")
    }
}
