package sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.core2.AppContext
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.Point
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Follows the device's tilt through its accelerometer while active. When enabled, the tilt
 * angles (radians; x: left-right, y: forward-back) drive the landscape's parallax; a sharp jolt
 * dispatches shakeEvent.
 */
class TiltController : SensorEventListener {
    val shakeEvent = EventSignal<Any>()
    private val tiltChangedEvent = EventSignal<Any>()
    private val tilt = Point(0f, 0f)
    private var active = false
    private var enabled = false
    private var listening = false

    fun getTilt(): Point = tilt

    fun getTiltChangedEvent(): EventSignal<Any> = tiltChangedEvent

    fun setActive(value: Boolean) {
        active = value
        update()
    }

    /**
     * With parallax disabled the tilt stays at zero; shakes are still heard while active.
     */
    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (!value && (tilt.x != 0f || tilt.y != 0f)) {
            tilt.x = 0f
            tilt.y = 0f
            tiltChangedEvent.dispatch(null)
        }
    }

    private fun update() {
        if (listening == active) return
        val manager = AppContext.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager? ?: return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        listening = active
        if (active) {
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        } else {
            manager.unregisterListener(this)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val ax = event.values[0]
        val ay = event.values[1]
        val az = event.values[2]
        if (sqrt(ax * ax + ay * ay + az * az) > SHAKE_ACCELERATION) {
            shakeEvent.dispatch(null)
        }
        if (!enabled) return
        // A low-pass filter keeps hand jitter out of the parallax.
        tilt.x += (atan2(ax, az) - tilt.x) * SMOOTHING
        tilt.y += (atan2(ay, az) - tilt.y) * SMOOTHING
        tiltChangedEvent.dispatch(null)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    companion object {
        /**
         * 2.5 g: more than a hand's tilting gives.
         */
        private const val SHAKE_ACCELERATION = SensorManager.GRAVITY_EARTH * 2.5f
        private const val SMOOTHING = 0.2f
    }
}
