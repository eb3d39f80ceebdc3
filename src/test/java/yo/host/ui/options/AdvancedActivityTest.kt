/*
 * Starts the advanced options screen as the hub does, waits for its preference fragment to show
 * the "fun" switch, and checks that the switch matches the options. The test flips the switch by
 * clicking it and pauses the activity. It expects the pause to write the new value into the
 * options JSON.
 */
package yo.host.ui.options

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
import yo.lib.mp.model.options.GeneralOptions
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class AdvancedActivityTest {
    /**
     * The server URL is set for it in the test and cleared in tearDown.
     */
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    /**
     * Opened as the hub opens it, the advanced screen shows the "have fun" switch as the options
     * hold it; turned on screen, it is in the saved options when the screen is left.
     */
    @Test
    fun theFunSwitchTurnedOnScreenIsSavedOnLeaving() {
        System.setProperty("yo.serverUrl", server.url)
        val intent = Intent(RuntimeEnvironment.getApplication(), AdvancedActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val controller = Robolectric.buildActivity(AdvancedActivity::class.java, intent).setup()
        // The fragment is added after `setup()`, so the loop polls for up to 20 seconds, idling
        // the main looper and sleeping 20 ms each pass. It stops only when the "fun" preference
        // exists.
        val end = System.currentTimeMillis() + 20000
        var fun_: SwitchPreferenceCompat? = null
        while (fun_ == null) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            fun_ = controller.get().supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>()
                .firstOrNull()?.findPreference("fun")
        }
        val before = GeneralOptions.haveFun.isEnabled
        assertEquals(before, fun_.isChecked)

        // Clicking toggles the switch the way a tap would, unlike setting isChecked.
        fun_.performClick()
        // Pausing is the step that is expected to write the switch to the options. Reading the
        // JSON before it would test nothing.
        controller.pause()
        val saved = JsonHelper.getObject(YoModel.options.writeJson(), "fun")
        // A missing "enabled" key reads as true.
        assertEquals(!before, JsonHelper.getBooleanOr(saved, "enabled", true))
    }
}
