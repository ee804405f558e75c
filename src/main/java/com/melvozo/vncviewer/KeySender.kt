/*
 * Single-method interface for sending one key press or release by keysym.
 */
package com.melvozo.vncviewer

fun interface KeySender {
    fun sendKey(keysym: Int, down: Boolean)
}
