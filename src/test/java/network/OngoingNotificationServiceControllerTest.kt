/*
 * Checks that OngoingNotificationServiceController starts and stops the ongoing notification
 * service according to NotificationOptions, but only after its start() has been called. The test
 * first loads the app options through the Robolectric main looper. It then flips
 * isOngoingNotificationEnabled and reads the service intents that the shadow application records
 * as started or stopped.
 */
package network

import alarm.NotificationOptions
import android.os.Looper
import app.core2.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options

/** The ongoing notification's service runs while the option is on, from start() on. */
@RunWith(RobolectricTestRunner::class)
class OngoingNotificationServiceControllerTest {
    @Test
    fun serviceFollowsTheOptionOnceStarted() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.application = app
        val options = Options()
        YoModel.options = options
        // The load runs on the main looper, so the loop idles it in 5 ms steps until it finishes
        // or 5 seconds pass; the test goes on either way.
        options.loadTask.start()
        val end = System.currentTimeMillis() + 5000
        while (!options.loadTask.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val shadow = shadowOf(app)
        val monitor = OngoingNotificationServiceController()
        NotificationOptions.isOngoingNotificationEnabled = true

        monitor.update()
        assertNull("nothing before start()", shadow.nextStartedService)

        monitor.start()
        // nextStartedService takes the intent off the shadow's queue, so the later null check sees
        // only intents sent by the update() that disables the option.
        val started = shadow.nextStartedService
        assertEquals("yo.host.service.OngoingNotificationService", started.component!!.className)
        assertEquals("yo.notification.UPDATE", started.action)

        NotificationOptions.isOngoingNotificationEnabled = false
        monitor.update()
        assertEquals("yo.host.service.OngoingNotificationService", shadow.nextStoppedService.component!!.className)
        assertNull(shadow.nextStartedService)
    }
}
