/*
 * Sends fake accelerometer events through Robolectric's sensor manager shadow into TiltController,
 * then reads its tilt and shake count. setActive adds the controller to the shadow's listeners and
 * removes it again, and setEnabled starts the tilt reading.
 */
package sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import app.core2.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The window's parallax and shake: the accelerometer is heard only while active, tilt only when enabled. */
@RunWith(RobolectricTestRunner::class)
class TiltControllerTest {
    @Test
    fun tiltFollowsTheAccelerometerWhileActiveAndEnabled() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val manager = AppContext.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val shadow = shadowOf(manager)
        shadow.addSensor(sensor)
        fun send(x: Float, y: Float, z: Float) =
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, y, z)).build())

        val controller = TiltController()
        var shakes = 0
        controller.shakeEvent.add { shakes++ }
        controller.setActive(true)
        assertTrue(shadow.hasListener(controller))

        // Parallax off: a tilted device leaves the tilt at zero.
        send(4.9f, 0f, 8.5f)
        assertEquals(0f, controller.getTilt().x, 0f)

        controller.setEnabled(true)
        // The same reading is sent 50 times before the tilt is expected within 0.01 of atan2(4.9,
        // 8.5), which is about 0.52 radians.
        repeat(50) { send(4.9f, 0f, 8.5f) }
        assertEquals(Math.atan2(4.9, 8.5).toFloat(), controller.getTilt().x, 0.01f)
        assertEquals(0, shakes)

        // A reading of 30 on x counts as one shake, while the 4.9 readings before it counted as
        // none.
        send(30f, 0f, 9.8f)
        assertEquals(1, shakes)

        controller.setActive(false)
        assertFalse(shadow.hasListener(controller))
    }
}
