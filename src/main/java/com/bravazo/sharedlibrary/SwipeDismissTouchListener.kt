/*
 * Detects a downward fling on a view and, if allow returns true, fades the view out, hides it and
 * runs the callback. onTouch sends each event to a gesture detector whose inner listener judges
 * the fling, then still passes the event to the view's own onTouchEvent.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import kotlin.math.abs

class SwipeDismissTouchListener(
    context: Context,
    private val view: View,
    private val callback: () -> Void,
    private val allow: () -> Boolean
) : View.OnTouchListener {
    private inner class GestureListener : SimpleOnGestureListener() {
        /**
         * Returning true on the down event lets the detector keep tracking the gesture, so onFling
         * can be reported later.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return false
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null || allow.invoke().not())
                return false
            val deltaX: Float = e2.x - e1.x
            val deltaY: Float = e2.y - e1.y

            // Example: a fling 400 px down at 800 px/s that drifts 100 px sideways passes all
            // three checks. An upward fling that passes is consumed but does nothing.
            if (abs(deltaY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD && abs(deltaX) < 260.0) {
                if (deltaY > 0) {
                    // downward
                    onSwipeDown()
                }
                return true
            }

            return false
        }

        private fun onSwipeDown() {
            // The view is hidden and the callback runs only after the 120 ms fade to 40% alpha
            // ends.
            view.animate().alpha(0.4f).setDuration(120).withEndAction {
                view.visibility = View.GONE
                callback()
            }
        }
    }

    companion object {
        private const val SWIPE_THRESHOLD = 300
        private const val SWIPE_VELOCITY_THRESHOLD = 500
    }

    private val gestureDetector = GestureDetectorCompat(context, GestureListener())

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        return v.onTouchEvent(event)
    }
}
