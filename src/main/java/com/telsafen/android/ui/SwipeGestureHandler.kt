/*
 * Recognizes two- and three-finger swipes from a stream of touch events and reports them to a
 * listener. When an extra finger goes down, the average position of all pointers is saved as the
 * start. When a finger lifts, the average is taken again, and the difference decides the
 * direction. touchCount records whether a swipe is being tracked and with how many fingers.
 */
package com.telsafen.android.ui

import android.view.MotionEvent
import kotlin.math.abs

class SwipeGestureHandler(private val listener: SwipeGesture.Listener, scale: Float) {
    /**
     * Minimum travel in pixels, scaled. With scale 2.0, a swipe must move 240 pixels.
     */
    private val threshold = (120.0f * scale).toInt()

    /**
     * 0 means nothing is tracked; otherwise it holds 2 or 3, the pointer count at the last
     * pointer-down.
     */
    private var touchCount = 0
    private var startX = 0
    private var startY = 0

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_CANCEL -> {
                if (touchCount == 0)
                    return false

                touchCount = 0
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val touches = event.pointerCount
                // Each new finger restarts the measurement from the new average, so going from two
                // to three fingers gives a three-finger swipe, while a fourth finger stops
                // tracking.
                if (2 <= touches && touches < 4) {
                    touchCount = touches
                    startX = 0
                    startY = 0

                    for (i in 0 until touches) {
                        startX += event.getX(i).toInt()
                        startY += event.getY(i).toInt()
                    }

                    startX /= touches
                    startY /= touches
                } else
                    touchCount = 0
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val touches = event.pointerCount

                var x = 0
                var y = 0

                for (i in 0 until touches) {
                    x += event.getX(i).toInt()
                    y += event.getY(i).toInt()
                }

                // During ACTION_POINTER_UP the lifting pointer is still counted in pointerCount,
                // so it takes part in the end average.
                x = x / touches - startX
                y = y / touches - startY

                var swipe: SwipeGesture? = null
                val absX = abs(x)
                val absY = abs(y)

                // Movement must reach the threshold on one axis and be more than twice the
                // movement on the other. For example, with threshold 120, x=-150 and y=40: 75 >
                // 40, so this is a right-to-left swipe.
                if (absX >= threshold && absX / 2 > absY) {
                    when(touchCount) {
                        2 -> swipe = if (x < 0) SwipeGesture.RIGHT_TO_LEFT2 else SwipeGesture.LEFT_TO_RIGHT2
                        3 -> swipe = if (x < 0) SwipeGesture.RIGHT_TO_LEFT3 else SwipeGesture.LEFT_TO_RIGHT3
                    }
                } else if (absY >= threshold && absY / 2 > absX) {
                    when(touchCount) {
                        // Screen y grows downward, so a negative y means the fingers moved up.
                        2 -> swipe = if (y < 0) SwipeGesture.BOTTOM_UP2 else SwipeGesture.TOP_DOWN2
                        3 -> swipe = if (y < 0) SwipeGesture.BOTTOM_UP3 else SwipeGesture.TOP_DOWN3
                    }
                }

                swipe?.let { listener.onSwipeGesture(it) }
                // Reset after any lift, so later lifts of the remaining fingers match no finger
                // count and report nothing.
                touchCount = 0
            }
            else -> {
                // Other events, such as the first finger's ACTION_DOWN, are claimed only while a
                // swipe is being tracked.
                if (touchCount == 0)
                    return false
            }
        }
        return true
    }
}
