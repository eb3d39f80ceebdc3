/*
 * Opens the notification settings as the hub does and waits for the "umbrella" switch. It checks
 * that the switch mirrors the rain notification option, then clicks it. Unlike the other screens'
 * tests, no pause comes before the checks. Both the in-memory option and the written JSON are
 * expected to change on the click alone.
 */
package yo.host.ui.options

import alarm.NotificationOptions
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class NotificationSettingsActivityTest {
    /**
     * The test points the server URL at it and tearDown clears the URL.
     */
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    /**
     * Opened as the hub opens it, the notification screen shows the umbrella reminder as the
     * options hold it; turned on screen, it is saved with the options.
     */
    @Test
    fun theUmbrellaReminderTurnedOnScreenIsSaved() {
        System.setProperty("yo.serverUrl", server.url)
        val intent = Intent(RuntimeEnvironment.getApplication(), NotificationSettingsActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val controller = Robolectric.buildActivity(NotificationSettingsActivity::class.java, intent).setup()
        // The fragment shows up after setup, so the loop waits up to 20 seconds for the "umbrella"
        // preference, idling the main looper and sleeping 20 ms on each pass.
        val end = System.currentTimeMillis() + 20000
        var umbrella: SwitchPreferenceCompat? = null
        while (umbrella == null) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            umbrella = controller.get().supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>()
                .firstOrNull()?.findPreference("umbrella")
        }
        val before = NotificationOptions.rainOptions.isEnabled
        assertEquals(before, umbrella.isChecked)

        umbrella.performClick()
        // The option is expected to change at once on the click.
        assertEquals(!before, NotificationOptions.rainOptions.isEnabled)
        // The flag sits two levels deep, at "notification"."rain"."enabled". A missing key reads
        // as true.
        val saved = JsonHelper.getObject(JsonHelper.getObject(YoModel.options.writeJson(), "notification"), "rain")
        assertEquals(!before, JsonHelper.getBooleanOr(saved, "enabled", true))
    }
}
