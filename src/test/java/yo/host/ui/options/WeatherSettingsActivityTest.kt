/*
 * Starts the weather settings screen and checks that its forecast provider row names the provider
 * in use. It clicks the row and checks that the recorded intent resolves through the package
 * manager to the forecast provider screen. The test builds that screen and clicks a different
 * provider. It expects going back to save the choice as the global forecast provider, and the
 * weather screen's summary to show it once the result comes in.
 */
package yo.host.ui.options

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import weather.settings.ForecastSettingsViewModel
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.view.PropertyView
import yo.stub.YoServerStub
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class WeatherSettingsActivityTest {
    /**
     * The test points the server URL at it; tearDown closes it and clears the URL.
     */
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    /**
     * Polls up to 20 seconds, idling the main looper and sleeping 20 ms each time.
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
     * The weather screen, opened as the settings hub opens it, names the forecast provider in
     * use; its row opens the forecast providers, the one picked there is saved when the user goes
     * back, and the weather screen shows it when the result comes back.
     */
    @Test
    fun theForecastProviderPickedOnItsScreenIsSavedAndShown() {
        System.setProperty("yo.serverUrl", server.url)
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(WeatherSettingsActivity::class.java,
            Intent(app, WeatherSettingsActivity::class.java)).setup().get()
        waitFor { activity.findViewById<PropertyView>(R.id.forecast_provider_property) != null }
        val forecast = activity.findViewById<PropertyView>(R.id.forecast_provider_property)
        // The same summary view is read again after the result, so the refresh is expected to
        // update it in place.
        val summary = forecast.findViewById<TextView>(R.id.summary)
        assertEquals(WeatherManager.getProviderName("forecast", WeatherManager.resolveProviderId("forecast")), summary.text.toString())

        forecast.performClick()
        val opened = shadowOf(activity).nextStartedActivityForResult
        // Resolving the intent checks that it reaches the forecast screen through the manifest,
        // rather than only naming a class.
        val target = app.packageManager.resolveActivity(opened.intent, 0)!!.activityInfo
        assertEquals(ForecastWeatherSettingsActivity::class.java.name, target.name)
        val forecastScreen = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java,
            Intent(opened.intent).setClassName(app, target.name)).setup().get()
        waitFor { forecastScreen.findViewById<RecyclerView>(R.id.list) != null }
        val list = forecastScreen.findViewById<RecyclerView>(R.id.list)
        // A RecyclerView binds rows only after measure and layout; the 4000 px height gives room
        // for the picked row.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        val items = ViewModelProvider(forecastScreen).get(ForecastSettingsViewModel::class.java).items
        // The first provider that is neither "default" nor the one in use; -1 if there is none,
        // which makes the `!!` below fail.
        val picked = items.indexOfFirst { it.id != "default" && it.id != WeatherManager.resolveProviderId("forecast") }
        list.findViewHolderForAdapterPosition(picked)!!.itemView.performClick()
        // Going back is the step expected to save the pick.
        forecastScreen.onBackPressed()
        val chosen = items[picked].id
        // Here the provider is read globally, not per location as in the location weather test.
        assertEquals(chosen, WeatherManager.getProviderId("forecast"))

        // The test sends result code 0 with an empty intent.
        shadowOf(activity).receiveResult(opened.intent, 0, Intent())
        assertEquals(WeatherManager.getProviderName("forecast", chosen), summary.text.toString())
    }
}
