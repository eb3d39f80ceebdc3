/*
 * Sends a boot broadcast through the real HostApplication, pointed at a stub server, then creates
 * the service that was asked for by hand and polls until that service's notification appears.
 */
package widget

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.HostApplication
import yo.host.service.OngoingNotificationService
import yo.stub.YoServerStub

/**
 * On BOOT_COMPLETED the registered receiver starts the host's network monitor, which starts
 * the ongoing notification's service before the model is loaded; the service shows the home
 * weather once the host has loaded it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class BootReceiverTest {
    /**
     * The stub runs for one test; tearDown closes it and clears the URL property, so that later
     * tests do not reach a closed server.
     */
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    @Test
    fun bootStartsTheOngoingNotification() {
        System.setProperty("yo.serverUrl", server.url)
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is handled only when the main looper runs; without this idle,
        // nextStartedService would find no intent.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedService
        assertEquals(OngoingNotificationService::class.java.name, intent.component!!.className)

        // Robolectric only records the start request, so the service is created and started here
        // with the intent that was recorded.
        Robolectric.buildService(OngoingNotificationService::class.java, intent).create().startCommand(0, 1)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val end = System.currentTimeMillis() + 20000
        // The loop waits, for at most 20 s, until exactly one notification is shown and has high
        // priority; meanwhile it idles the main looper so that the host's loading can finish.
        while (shadowOf(manager).allNotifications.singleOrNull()?.priority != android.app.Notification.PRIORITY_HIGH) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("prima", shadowOf(manager).allNotifications.single().channelId)
    }
}
