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
import units.UnitsSummary
import yo.host.HostApplication
import yo.lib.mp.model.options.GeneralOptions
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SettingsActivityTest {
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    /**
     * Opened as the main screen opens it, the hub waits for the model, lists the units in use,
     * opens the units screen from its row and saves the parallax switch to the options on pause.
     */
    @Test
    fun theHubListsItsOptionsOpensUnitsAndSavesParallax() {
        System.setProperty("yo.serverUrl", server.url)
        val intent = Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        val activity = controller.get()
        val end = System.currentTimeMillis() + 20000
        var fragment: PreferenceFragmentCompat? = null
        while (fragment?.findPreference<SwitchPreferenceCompat>("parallax_effect") == null) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            fragment = activity.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().firstOrNull()
        }
        val units = fragment!!.findPreference<androidx.preference.Preference>("units")!!
        assertEquals(UnitsSummary.getSummary(), units.summary)
        units.performClick()
        assertEquals(UnitsSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val parallax = fragment.findPreference<SwitchPreferenceCompat>("parallax_effect")!!
        val before = GeneralOptions.parallax.isEnabled
        parallax.isChecked = !before
        controller.pause()
        assertEquals(!before, GeneralOptions.parallax.isEnabled)
    }
}
