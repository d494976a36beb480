/*
 * Simulates a tap on a view by dispatching a touch-down and then a touch-up event at coordinates
 * read from JSON.
 */
package de.meltevan.io_app_android.services

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View

import org.json.JSONObject

class SimulateTapRunnable(private val properties: JSONObject,
                          private val component: View?)
    : Runnable {

    override fun run() {
        // Missing or non-numeric x or y become 0 through optInt.
        val x = properties.optInt("x")
        val y = properties.optInt("y")
        val downTime = SystemClock.uptimeMillis()
        // Both events share downTime and an eventTime about 100 ms later; down at 5000 gives
        // eventTime 5100.
        val eventTime = SystemClock.uptimeMillis() + 100
        val metaState = 0
        val motionEventDown = MotionEvent.obtain(downTime,
                eventTime, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(),
                metaState)
        // Marks the event as coming from a touchscreen so the view treats it as a finger touch.
        motionEventDown.source = InputDevice.SOURCE_TOUCHSCREEN
        // A null component still gets both events created, but neither is dispatched.
        if (component != null) {
            component.dispatchTouchEvent(motionEventDown)
        }
        val motionEventUp = MotionEvent.obtain(downTime,
                eventTime, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(),
                metaState)
        motionEventUp.source = InputDevice.SOURCE_TOUCHSCREEN
        if (component != null) {
            component.dispatchTouchEvent(motionEventUp)
        }
    }
}
