package yo.host.ui.options

import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.gl.ShadowHeadlessGles
import app.report.ReportWeatherDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import units.UnitsSummary
import yo.activity.MainScreen
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UserWeatherOptions

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class SettingsActivityTest {
    /**
     * Opened from the main screen's ⋮ menu, the hub waits for the model, lists the units in use,
     * opens the units screen from its row and saves the parallax switch to the options on pause.
     * Its Rate row closes it, and the main screen opens the app's store page. The weather
     * settings' Report weather (their result 1) opens the weather report on the main screen.
     */
    @Test
    fun theHubListsItsOptionsOpensUnitsAndSavesParallax() = MainScreen().use { screen ->
        screen.loadModel().start()
        shadowOf(screen.activity).clickMenuItem(R.id.settings)
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup()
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

        fragment.findPreference<androidx.preference.Preference>("rate")!!.performClick()
        shadowOf(screen.activity).receiveResult(request.intent, shadowOf(activity).resultCode, null)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free",
            shadowOf(screen.activity).nextStartedActivity.dataString)

        // A kept-weather interval that the report does not list shows the first one.
        UserWeatherOptions.keepWeatherMs = 7200000L
        shadowOf(screen.activity).clickMenuItem(R.id.weather)
        shadowOf(screen.activity).receiveResult(shadowOf(screen.activity).nextStartedActivityForResult.intent, 1, null)
        screen.waitFor { screen.activity.supportFragmentManager.fragments.any { f -> f.childFragmentManager.fragments.any { it is ReportWeatherDialog } } }
        val report = screen.activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ReportWeatherDialog>().single()
        assertEquals("15 m", report.requireDialog().window!!.decorView.findViewById<TextView>(R.id.keep_weather_interval).text.toString())
    }
}
