/*
 * Passes the fixed repository URL and a message string to the injected copyText callback on each
 * call.
 */
package com.melvozo.vncviewer

internal class CopyGithubAction(
    private val copyText: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        copyText("https://github.com/example-vendor/vnc-viewer", "网址已复制")
    }
}
