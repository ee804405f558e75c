package com.melvozo.vncviewer

/**
 * 共享画面矩形块。
 *
 * @property x 画布 x。
 * @property y 画布 y。
 * @property w 宽度。
 * @property h 高度。
 */
data class SharedViewerRect(
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int
)
