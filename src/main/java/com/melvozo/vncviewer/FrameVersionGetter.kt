/*
 * Each invoke returns the session's current frameVersion, read fresh at call time.
 */
package com.melvozo.vncviewer

internal class FrameVersionGetter(private val session: ViewerSession) : () -> Int {
    override fun invoke(): Int = session.frameVersion
}
