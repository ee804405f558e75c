/*
 * Passes the fixed website URL and a message string to the injected copyText callback.
 */
package com.melvozo.vncviewer

internal class CopyWebsiteAction(
    private val copyText: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        copyText("https://www.vendor.example", "网址已复制")
    }
}
