/*
 * Calls openEmailClient with the held Context and the fixed contact address each time it is
 * invoked.
 */
package com.melvozo.vncviewer

import android.content.Context

internal class OpenContactEmailAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openEmailClient(context, "contact@vendor.example")
    }
}
