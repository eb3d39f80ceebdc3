package yo.host.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import app.core.AppHost
import app.time.DateTimeUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.stub.YoServerStub

/**
 * Once the model has loaded, the host's network monitor starts the ongoing notification's
 * service; it goes to the foreground on the channel "prima" and draws the home weather, its wind
 * with the unit's short text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class OngoingNotificationServiceTest {
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    @Test
    fun theHostStartsTheServiceWhichShowsTheNotificationOnPrima() {
        System.setProperty("yo.serverUrl", server.url)
        val app = RuntimeEnvironment.getApplication()
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        val end = System.currentTimeMillis() + 20000
        var intent = shadowOf(app).nextStartedService
        while (!loaded || intent == null) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            intent = intent ?: shadowOf(app).nextStartedService
        }
        assertEquals(OngoingNotificationService::class.java.name, intent.component!!.className)
        // Installed at a recent build, location granted, the home wind known to the server.
        GeneralOptions.installVersion = "1400"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val homeRequest = YoModel.locationManager.createWeatherRequest(YoModel.locationManager.resolveHomeId(), "current")
        server.putWeather(homeRequest.locationId, "current", """{"provider":{"id":"metar"},""" +
            """"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"wind":{"speed":{"value":"4"}}}""")
        val service = Robolectric.buildService(OngoingNotificationService::class.java, intent).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("prima", notification.channelId)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The first stand-in notification is replaced by the weather one, shown at high priority.
        assertEquals(Notification.PRIORITY_HIGH, shadowOf(manager).allNotifications.single().priority)
        // The wind's unit is shown by its short text.
        val text = { shadowOf(manager).allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        val windEnd = System.currentTimeMillis() + 20000
        while (!text().startsWith("Wind")) {
            check(System.currentTimeMillis() < windEnd) { "no wind" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(text(), text().startsWith("Wind 9 mph"))
    }
}
