/*
 * Follows a location's weather settings into the forecast provider list and checks that the chosen
 * provider is stored for that location. It checks this through the location's info, not through
 * the global weather choice. The test waits for the two-row property list and starts the provider
 * screen from the recorded request intent. It lays out the RecyclerView so rows can be clicked,
 * then feeds a result back to the first screen to check the refreshed row.
 */
package yo.host.ui.options

import android.content.Intent
import android.os.Looper
import android.widget.ListView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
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
import properties.PropertyItem
import weather.settings.ForecastSettingsViewModel
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager
import yo.stub.YoServerStub
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LocationWeatherSettingsActivityTest {
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    /**
     * Polls up to 20 seconds, idling the main looper and sleeping 20 ms between checks.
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
     * The selected location's weather screen, opened as the weather settings open it, lists its
     * forecast provider; its row opens the forecast providers for that location, and the one
     * picked there becomes the location's own provider, shown when the result comes back.
     */
    @Test
    fun theForecastProviderPickedForTheLocationIsItsOwn() {
        System.setProperty("yo.serverUrl", server.url)
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(LocationWeatherSettingsActivity::class.java,
            Intent(app, LocationWeatherSettingsActivity::class.java)).setup().get()
        // The list must reach exactly two rows before the test goes on; row 1 is the forecast
        // provider.
        waitFor { (activity.findViewById<ListView>(R.id.list)?.adapter?.count ?: 0) == 2 }
        val list = activity.findViewById<ListView>(R.id.list)
        assertEquals(WeatherManager.getProviderName("forecast", WeatherManager.resolveProviderId("forecast")),
            (list.adapter.getItem(1) as PropertyItem).value)

        // Clicks position 1 with a null view and id 1, which is enough for the list's item-click
        // listener.
        list.performItemClick(null, 1, 1)
        val opened = shadowOf(activity).nextStartedActivityForResult
        // Request code 2 is the one the screen is expected to use for the forecast provider
        // screen.
        assertEquals(2, opened.requestCode)
        val forecastScreen = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java,
            Intent(opened.intent).setClass(app, ForecastWeatherSettingsActivity::class.java)).setup().get()
        waitFor { forecastScreen.findViewById<RecyclerView>(R.id.list) != null }
        val providers = forecastScreen.findViewById<RecyclerView>(R.id.list)
        // Without a measure and layout the RecyclerView binds no rows, and
        // `findViewHolderForAdapterPosition` returns null. The 4000 px height makes room for the
        // picked row.
        providers.measure(0, 0)
        providers.layout(0, 0, 1000, 4000)
        val items = ViewModelProvider(forecastScreen).get(ForecastSettingsViewModel::class.java).items
        // Takes the first provider that is neither "default" nor the one in use, so the pick is a
        // real change. If there is none, the index is -1 and the `!!` on the next line fails.
        val picked = items.indexOfFirst { it.id != "default" && it.id != WeatherManager.resolveProviderId("forecast") }
        providers.findViewHolderForAdapterPosition(picked)!!.itemView.performClick()
        forecastScreen.onBackPressed()
        assertTrue(forecastScreen.isFinishing)
        // The location's city id is resolved from the selected location, and the choice is
        // expected on that city's info.
        val cityId = YoModel.locationManager.resolveCityIdOrNull(YoModel.locationManager.selectedId)!!
        assertEquals(items[picked].id, LocationInfoCollection.get(cityId).getProviderId("forecast"))

        // Result code 0 is `Activity.RESULT_CANCELED`. The row is still expected to show the new
        // provider afterwards.
        shadowOf(activity).receiveResult(opened.intent, 0, Intent())
        assertEquals(WeatherManager.getProviderName("forecast", items[picked].id),
            (list.adapter.getItem(1) as PropertyItem).value)
    }
}
