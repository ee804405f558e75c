/*
 * Passes the fixed contact email address and a message string to the injected copyText callback.
 */
package com.melvozo.vncviewer

internal class CopyContactEmailAction(
    private val copyText: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        copyText("contact@vendor.example", "邮箱已复制")
    }
}
