package com.melvozo.vncviewer

/**
 * 将 View 坐标映射为远端像素坐标。
 */
interface PointMapper {
    /**
     * 转换指定 View 坐标为远端坐标。
     *
     * @param x View 横坐标。
     * @param y View 纵坐标。
     * @return 远端坐标对。
     */
    fun mapToRemote(x: Float, y: Float): Pair<Int, Int>
}
