/*
 * Lets a viewer send pointer and key input and check whether the server looks like a Mac.
 */
package com.melvozo.vncviewer

interface VncClientLike {
    fun sendPointer(x: Int, y: Int, mask: Int)
    fun sendKey(keysym: Int, down: Boolean)
    fun isServerLikelyMac(): Boolean
}
