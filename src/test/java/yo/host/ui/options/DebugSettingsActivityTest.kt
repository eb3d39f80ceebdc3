/*
 * Loads the model, turns debug mode on, and then follows the settings hub's debug row into the
 * debug settings screen. Robolectric records the hub's started intent instead of launching it, and
 * the test builds the debug screen from that same intent. `waitFor` and `waitForPreference` let
 * both screens attach their preference fragments before the test touches them. At the end the nano
 * monitor switch is flipped and the screen paused, and the options JSON is checked.
 */
package yo.host.ui.options

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.core.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonHelper
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class DebugSettingsActivityTest {
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    /**
     * Polls up to 20 seconds, idling the main looper and sleeping 20 ms per pass; it throws "timed
     * out" when the time runs out.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Looks in the activity's first preference fragment for the key until the preference appears,
     * then returns it. The type argument is not checked against the real preference, so a wrong
     * type fails at the caller.
     */
    private fun <T : Preference> waitForPreference(activity: FragmentActivity, key: String): T {
        var preference: T? = null
        waitFor {
            val fragment = activity.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().firstOrNull()
            preference = fragment?.findPreference(key)
            preference != null
        }
        return preference!!
    }

    /**
     * In debug mode the settings hub shows its debug row, which opens the debug settings; a switch
     * turned there is in the options when the screen is left.
     */
    @Test
    fun theHubOpensTheDebugSettingsWhoseSwitchIsSavedOnLeaving() {
        System.setProperty("yo.serverUrl", server.url)
        var loaded = false
        // The callback only sets the flag, and `waitFor` idles the looper until it runs.
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
        // Set after the load and before the hub is built; the hub is then expected to show its
        // debug row.
        DebugOptions.isDebugMode = true

        val hub = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val debug = waitForPreference<Preference>(hub, "debug")
        assertTrue(debug.isVisible)
        debug.performClick()
        // Robolectric records the started intent; nothing is launched until the test builds the
        // activity from it.
        val intent = shadowOf(hub).nextStartedActivity
        assertEquals(DebugSettingsActivity::class.java.name, intent.component!!.className)

        val controller = Robolectric.buildActivity(DebugSettingsActivity::class.java, intent).setup()
        val nanoMonitor = waitForPreference<SwitchPreferenceCompat>(controller.get(), "nano_monitor")
        val before = DebugOptions.isNanoMonitorVisible
        // The switch is set directly rather than clicked; the saving is left to the pause below.
        nanoMonitor.isChecked = !before
        controller.pause()
        val saved = JsonHelper.getObject(YoModel.options.writeJson(), "debug")
        // Expected under "debug"."nanoMonitor"; a missing key reads as false.
        assertEquals(!before, JsonHelper.getBooleanOr(saved, "nanoMonitor", false))
    }
}
