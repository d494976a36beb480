package de.meltevan.io_app_android.debugger

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.sqrt

/**
 * Accelerometer listener: a reading above SHAKE_THRESHOLD_GRAVITY g counts as a shake, readings
 * within SHAKE_SLOP_TIME_MS of the last shake are ignored, and the count starts again after
 * SHAKE_COUNT_RESET_TIME_MS without a shake. Each shake calls onShake with the current count.
 */
class ShakeDetector : SensorEventListener {

    interface OnShakeListener {
        fun onShake(count: Int)
    }

    private var listener: OnShakeListener? = null
    private var shakeTimestamp: Long = 0
    private var shakeCount = 0

    fun setOnShakeListener(listener: OnShakeListener) {
        this.listener = listener
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        val listener = listener ?: return
        val gX = event.values[0] / SensorManager.GRAVITY_EARTH
        val gY = event.values[1] / SensorManager.GRAVITY_EARTH
        val gZ = event.values[2] / SensorManager.GRAVITY_EARTH
        // About 1 g at rest, whatever the orientation.
        val gForce = sqrt(gX * gX + gY * gY + gZ * gZ)
        if (gForce <= SHAKE_THRESHOLD_GRAVITY) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (shakeTimestamp != 0L && now < shakeTimestamp + SHAKE_SLOP_TIME_MS) {
            return
        }
        if (now > shakeTimestamp + SHAKE_COUNT_RESET_TIME_MS) {
            shakeCount = 0
        }
        shakeTimestamp = now
        shakeCount++
        listener.onShake(shakeCount)
    }

    companion object {
        const val SHAKE_THRESHOLD_GRAVITY = 2.7f
        const val SHAKE_SLOP_TIME_MS = 500
        const val SHAKE_COUNT_RESET_TIME_MS = 3000
    }
}
