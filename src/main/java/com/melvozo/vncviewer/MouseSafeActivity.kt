/*
 * Routes mouse input in an activity to a replaceable handler before Android's own dispatch, and
 * turns one mouse event into remote pointer, button and wheel messages. The viewer stores its
 * handler in a top-level variable that the activity reads on every event; a handler that returns
 * true ends dispatch there. handleViewerMouseEvent maps coordinates through a PointMapper and
 * sends through a ViewerMouseEventSender, so it needs no view or session of its own.
 */
package com.melvozo.vncviewer

import android.view.InputDevice
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import kotlin.math.abs
import kotlin.math.ceil

/** 主窗口查看器当前的鼠标处理器；null 时鼠标事件走默认处理。 */
var activeGenericMotionHandler: ((MotionEvent) -> Boolean)? = null

/** 独立显示窗口当前的鼠标处理器。 */
var activeDisplayGenericMotionHandler: ((MotionEvent) -> Boolean)? = null

/**
 * 鼠标事件（悬停、滚轮，以及鼠标按键产生的触摸事件）先交给 [mouseHandler]，
 * 处理器接下后不再走默认处理，右键也就不会被当作返回。
 */
abstract class MouseSafeActivity : ComponentActivity() {
    /**
     * Asked on every event, so an implementation may return a handler that changes over time; null
     * means no routing.
     */
    abstract fun mouseHandler(): ((MotionEvent) -> Boolean)?

    private fun routeMouse(event: MotionEvent): Boolean =
        event.isFromSource(InputDevice.SOURCE_MOUSE) && mouseHandler()?.invoke(event) == true

    /**
     * Non-mouse sources, a null handler or a handler returning false fall through to super, so
     * touch and keyboard input behave as usual.
     */
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
        routeMouse(ev) || super.dispatchGenericMotionEvent(ev)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean = routeMouse(ev) || super.dispatchTouchEvent(ev)
}

/** 鼠标事件的发送端；滚轮落在最后发送的指针位置。 */
interface ViewerMouseEventSender {
    fun sendPointer(x: Int, y: Int, buttonMask: Int)
    fun sendScrollAt(x: Int, y: Int, buttonMask: Int, restoreMask: Int, pulses: Int)
    val lastPointerX: Int
    val lastPointerY: Int
}

/**
 * 把一次鼠标事件转成远端指针事件：左/中/右键 = 掩码 1/2/4，滚轮上/下/左/右 = 8/16/32/64，悬停只移动。
 * [deferSend] 为 true（画面外、边缘吸附）时只移动指针，按键留到回到画面内再发。
 */
fun handleViewerMouseEvent(
    event: MotionEvent,
    mapper: PointMapper,
    sender: ViewerMouseEventSender,
    deferSend: Boolean,
): Boolean {
    val (x, y) = mapper.mapToRemote(event.x, event.y)
    val state = event.buttonState
    // With deferSend every button bit is cleared, so presses still move the pointer but send no
    // click. Example: primary and secondary held give 1 or 4 = 5.
    val mask = if (deferSend) 0 else {
        (if (state and MotionEvent.BUTTON_PRIMARY != 0) 1 else 0) or
            (if (state and MotionEvent.BUTTON_TERTIARY != 0) 2 else 0) or
            (if (state and MotionEvent.BUTTON_SECONDARY != 0) 4 else 0)
    }
    when (event.actionMasked) {
        MotionEvent.ACTION_SCROLL -> {
            val v = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
            val h = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
            // Each axis is sent on its own, with the held-button mask as the restore mask; pulses
            // are the magnitude rounded up, so 0.3 sends one and 2.2 sends three.
            if (v != 0f) sender.sendScrollAt(sender.lastPointerX, sender.lastPointerY, if (v > 0f) 8 else 16, mask, ceil(abs(v)).toInt())
            if (h != 0f) sender.sendScrollAt(sender.lastPointerX, sender.lastPointerY, if (h > 0f) 64 else 32, mask, ceil(abs(h)).toInt())
        }
        MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE -> sender.sendPointer(x, y, 0)
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP,
        MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.ACTION_BUTTON_RELEASE -> sender.sendPointer(x, y, mask)
        else -> return false
    }
    return true
}
