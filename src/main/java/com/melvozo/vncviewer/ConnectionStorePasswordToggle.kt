/*
 * Sends the callback the negation of the captured storePassword flag.
 */
package com.melvozo.vncviewer

internal class ConnectionStorePasswordToggle(private val onStorePasswordChange: (Boolean) -> Unit, private val storePassword: Boolean) {
    operator fun invoke() = onStorePasswordChange(!storePassword)
}
