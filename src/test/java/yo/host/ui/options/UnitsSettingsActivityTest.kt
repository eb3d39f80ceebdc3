/*
 * Drives the units screen: it waits for the unit system row, opens its choice dialog, and picks
 * the other of "metric" and "us". The test checks that the unit rows follow the picked system. It
 * also checks that the current system and the saved "unitSystem"."selected" value match it once
 * the activity is paused and the looper idled. It assumes the dialog lists "us" first and "metric"
 * second.
 */
package yo.host.ui.options

import android.content.Intent
import android.os.Looper
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import rs.lib.mp.json.JsonHelper
import units.UnitSystems
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class UnitsSettingsActivityTest {
    /**
     * The test sets the server URL from it and tearDown clears it.
     */
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    /**
     * Opened as the hub opens it, the units screen shows the system in use; the system picked in
     * its dialog fills the unit rows and is the options' unit system when the screen is left.
     */
    @Test
    fun theUnitSystemPickedInTheDialogIsSavedOnLeaving() {
        System.setProperty("yo.serverUrl", server.url)
        val intent = Intent(RuntimeEnvironment.getApplication(), UnitsSettingsActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val controller = Robolectric.buildActivity(UnitsSettingsActivity::class.java, intent).setup()
        val end = System.currentTimeMillis() + 20000
        var fragment: PreferenceFragmentCompat? = null
        // The loop waits until the row is visible, not only present, since it may exist but be
        // hidden at first.
        while (fragment?.findPreference<Preference>("unit_system")?.isVisible != true) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            fragment = controller.get().supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().firstOrNull()
        }
        val unitSystem = fragment!!.findPreference<Preference>("unit_system")!!
        val before = UnitSystems.getCurrent()
        assertEquals(before.getName(), unitSystem.summary)

        unitSystem.performClick()
        // Any system other than "metric", "us" included, leads to "metric", so the pick always
        // differs from the current one.
        val chosen = if (before.id == "metric") "us" else "metric"
        // The indexes assume the dialog lists "us" at 0 and "metric" at 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(if (chosen == "us") 0 else 1)
        val temperature = UnitSystems.getById(chosen)!!.getUnit("temperature")
        // The temperature row is expected to take the picked system's unit.
        assertEquals(temperature, fragment.findPreference<ListPreference>("temperature")!!.value)

        controller.pause()
        assertEquals(chosen, UnitSystems.getCurrent().id)
        // The looper is idled before reading the JSON, so work posted during the pause runs first.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(chosen, JsonHelper.getStringOrNull(JsonHelper.getObject(YoModel.options.writeJson(), "unitSystem"), "selected"))
    }
}
