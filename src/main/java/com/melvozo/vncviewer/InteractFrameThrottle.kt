/*
 * Rate-limits rendering during interaction. shouldRender returns true at most once per 80 ms,
 * unless more than six calls in a row were skipped. begin, end and reset all clear the state, so
 * the next shouldRender call renders.
 */
package com.melvozo.vncviewer

class InteractFrameThrottle {
    private var lastRenderTime = 0L
    private var frameCount = 0

    fun begin() {
        lastRenderTime = 0L
        frameCount = 0
    }

    fun end() {
        lastRenderTime = 0L
        frameCount = 0
    }

    fun shouldRender(): Boolean {
        val now = System.currentTimeMillis()
        val elapsed = now - lastRenderTime

        // 首帧、间隔已足够或自上次渲染已跳过的帧数超过 MAX_SKIP_FRAMES 时渲染
        val forceRender = lastRenderTime == 0L || elapsed >= MIN_RENDER_INTERVAL_MS || frameCount > MAX_SKIP_FRAMES

        // With calls 5 ms apart, it renders at 0 ms, skips 5 to 35 ms (frameCount reaches 7), then
        // renders at 40 ms because 7 exceeds MAX_SKIP_FRAMES. With calls 16 ms apart, the 80 ms
        // interval triggers first.
        if (forceRender) {
            lastRenderTime = now
            frameCount = 0
            return true
        }

        // A skipped call only counts itself.
        frameCount++
        return false
    }

    fun reset() {
        lastRenderTime = 0L
        frameCount = 0
    }

    companion object {
        private const val MIN_RENDER_INTERVAL_MS = 80L // 约12.5 FPS
        private const val MAX_SKIP_FRAMES = 6
    }
}
