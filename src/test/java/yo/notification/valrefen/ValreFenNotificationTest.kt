package yo.notification.valrefen

import android.app.Notification
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import valrefen.ValreFenNotificationController
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.HomeForecast

/**
 * The afternoon check alarm, a day after the last check, runs the check in its workers once
 * the home location is selected; tomorrow 8 degrees warmer than today at the same hours gives the
 * warming notification on the channel "temperature_notification".
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ValreFenNotificationTest {
    private val home = HomeForecast()

    @After
    fun tearDown() = home.close()

    @Test
    fun aWarmerTomorrowGivesTheNotification() {
        home.start(13) { h -> """"temperature":{"value":"${if (h < 10) 12 else 20}"}""" }
        GeneralOptions.lastValreFenCheckGmt = System.currentTimeMillis() - 86_400_000L
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(app, CheckAlarmReceiver::class.java))
        home.runWork("temperature_change_check")
        val notification = home.notification(33)!!
        assertEquals("temperature_notification", notification.channelId)
        assertEquals("Warming expected tomorrow", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        // The in-app threshold lets a flat day pass without a notification.
        val threshold = YoModel.remoteConfig.getLongParameter("temperature_leap_threshold").toInt()
        assertFalse(ValreFenNotificationController.isValreFen(12f, 12.4f, threshold))
    }
}
