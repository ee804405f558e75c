/*
 * Calls openExternalLink with the held Context and the fixed website URL on each invocation.
 */
package com.melvozo.vncviewer

import android.content.Context

internal class OpenWebsiteAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openExternalLink(context, "https://www.vendor.example")
    }
}
