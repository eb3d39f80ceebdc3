package yo.notification.rain

import android.app.Notification
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.host.HostApplication
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.HomeForecast

/**
 * A morning screen-on, a day after the last rain check, starts the check; it loads the home
 * forecast and, with rain in it, shows the umbrella reminder on the channel "warnings".
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class RainNotificationTest {
    private val home = HomeForecast()

    @After
    fun tearDown() = home.close()

    @Test
    fun aRainyMorningGivesTheReminder() {
        home.start(8) { h ->
            """"temperature":{"value":"12"}""" +
                if (h in 2..5) ""","sky":{"precipitation":{"mode":"rain","rate":"1.5","probability":"0.8"}}""" else ""
        }
        GeneralOptions.lastRainCheckGmt = System.currentTimeMillis() - 86_400_000L
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        home.runWork("rain_check")
        val notification = home.notification(32)!!
        assertEquals("warnings", notification.channelId)
        assertEquals("Rain expected", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
    }
}
