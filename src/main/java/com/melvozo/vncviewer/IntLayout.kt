/*
 * Integer source crop within the image and destination rectangle on the canvas.
 */
package com.melvozo.vncviewer

internal data class IntLayout(
    val srcX: Int,
    val srcY: Int,
    val srcW: Int,
    val srcH: Int,
    val dstX: Int,
    val dstY: Int,
    val dstW: Int,
    val dstH: Int
)
