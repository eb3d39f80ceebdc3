package yo.widget.forecast

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import widget.ShadowPlainWallpaperManager
import yo.app.R
import yo.host.HostApplication
import yo.stub.YoServerStub

/**
 * A forecast widget is configured on its configuration screen for a city picked in the
 * location picker, whose info the screen loads from the server; the preview shows the city, and
 * the provider's update draws the placed widget with it (no error logged).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, shadows = [ShadowPlainWallpaperManager::class])
class ForecastWidgetConfigurationTest {
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun theWidgetIsConfiguredForAPickedCity() {
        System.setProperty("yo.serverUrl", server.url)
        server.putLocation("gn:2988507", "Paris",
            """{"id":"2988507","name":"Paris","path":"Europe/France","latitude":48.85,"longitude":2.35,"e_time_zone":"1:00"}""", 48.85, 2.35)
        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        val provider = ComponentName(app, ForecastWidgetProvider::class.java)
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        manager.bindAppWidgetIdIfAllowed(21, provider)
        // The launcher tells the widget its size, in dp.
        manager.updateAppWidgetOptions(21, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 304)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 304)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 153)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 153)
        })
        val activity = Robolectric.buildActivity(ForecastWidgetConfigurationActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 21)).setup().get()
        val screen = activity.window.decorView
        // The screen is laid out once the model has loaded.
        waitFor { (screen.findViewById<ViewGroup>(R.id.preview_holder)?.childCount ?: 0) > 0 }
        val preview = screen.findViewById<ViewGroup>(R.id.preview_holder)

        val locationName = screen.findViewById<View>(R.id.location_property).findViewById<TextView>(R.id.location_name)
        locationName.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:2988507"))
        waitFor { locationName.text == "Paris" && preview.findViewById<TextView>(R.id.location_name)?.text == "Paris" }

        screen.findViewById<View>(R.id.create_widget_button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(21)))
        waitFor { shadowOf(manager).getViewFor(21)?.findViewById<TextView>(R.id.location_name)?.text == "Paris" }
        // The time bar (time-cell layout) marks the now cell, where the live day's temperature shows.
        val timeBar = shadowOf(manager).getViewFor(21).findViewById<ViewGroup>(R.id.timeBar_row)
        assertTrue((0 until timeBar.childCount).any { timeBar.getChildAt(it).findViewById<TextView>(R.id.time)?.text == "●" })
        // The placed widget drew once its location was selected, without an error.
        assertFalse(ShadowLog.getLogs().any { it.type == Log.ERROR && it.msg.contains("doUpdateRemoteViews") })
    }
}
