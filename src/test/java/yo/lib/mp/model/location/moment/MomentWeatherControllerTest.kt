/*
 * Runs two checks on a MomentModel for a bare "test" location. The first schedules a sound task
 * due in one second, enables the model and moves its moment an hour ahead. It then checks that the
 * task still ran and was not cancelled, advancing both the wall clock and the main looper's clock.
 * The second moves the moment off the current time, listens to the controller's live-transition
 * event and checks that the first event after goLive() sees the transition as pending.
 */
package yo.lib.mp.model.location.moment

import android.os.Looper
import app.core2.AppContext
import app.time.DelayTimer
import app.time.ScheduledTask
import app.time.SoundScheduler
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location

@RunWith(RobolectricTestRunner::class)
class MomentWeatherControllerTest {
    @Test
    fun movingTheMomentLeavesTheLandscapeSoundsScheduled() {
        AppContext.application = RuntimeEnvironment.getApplication()
        var played = false
        SoundScheduler().schedule(object : ScheduledTask(1000L) {
            override fun run(cancelled: Boolean) {
                // Set to !cancelled, so a task that is cancelled when the moment moves leaves
                // played false.
                played = !cancelled
            }
        })
        // The moment weather is invalidated when the model starts and when the user moves the time.
        // The live timer that LocationManager.start() makes, which the weather's live tick joins.
        YoModel.locationManager.liveTimer = YoModel.locationManager.liveTimer ?: DelayTimer(60000L)
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        momentModel.setEnabled(true)
        momentModel.moment.setLocalTime(momentModel.moment.getLocalTime() + 3600000L)
        momentModel.moment.apply()
        // The scheduler reads the wall clock, the main looper runs on the test's clock.
        Thread.sleep(1100)
        // Two seconds of looper time covers the task's 1000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertTrue(played)
    }

    @Test
    fun listenersToldThatTheMomentGoesLiveFindTheTransitionPending() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        // Three hours ahead of the current time, so that goLive() is a change of state.
        momentModel.moment.setLocalTime(momentModel.moment.getLocalTime() + 3 * 3600000L)
        val controller = momentModel.momentController
        val pending = ArrayList<Boolean>()
        controller.onLiveTransitionStateChange.add(object : EventListener<Any> {
            override fun onEvent(event: Any?) {
                pending.add(controller.isLiveTransitionPending)
            }
        })
        controller.goLive()
        // firstOrNull() gives null when no event fired, which also fails this assert.
        assertEquals(true, pending.firstOrNull())
    }
}
