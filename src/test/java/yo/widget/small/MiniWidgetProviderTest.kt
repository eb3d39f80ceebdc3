package yo.widget.small

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.util.Log
import android.widget.TextView
import app.core.AppHost
import app.time.DateTimeUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.stub.YoServerStub

/**
 * The system's update broadcast reaches a widget's provider while the app is not loaded; the
 * host loads its model, keeps a controller for the widget and draws it with its location, once
 * that is selected (no error logged); a night-mode change redraws it; a refresh draws the
 * stand-in's temperature. A refresh for a widget the host does not hold is reported and skipped.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MiniWidgetProviderTest {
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    @Test
    fun theUpdatedWidgetIsDrawnOnceTheModelLoads() {
        System.setProperty("yo.serverUrl", server.url)
        val app = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(app)
        val provider = ComponentName(app, MiniWidgetProvider::class.java)
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        manager.bindAppWidgetIdIfAllowed(17, provider)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(17)))
        val host = AppHost.getInstance()
        waitFor { host.isModelLoaded && host.cacheManager.getWidget(17) != null }
        val temperature = { shadowOf(manager).getViewFor(17)?.findViewById<TextView>(R.id.temperature)?.text.toString() }
        // The home location's name is drawn; the temperature waits for the weather.
        waitFor { temperature() != "null" }
        assertEquals(LocationInfoCollection.get(host.model.locationManager.resolveHomeId()!!).formatTitle(),
            shadowOf(manager).getViewFor(17).findViewById<TextView>(R.id.location_name).text.toString())
        assertEquals(1, host.model.widgetConfig.getWidgetInfo(17)!!.providerId)
        assertFalse(ShadowLog.getLogs().any { it.type == Log.ERROR && it.msg.contains("doUpdateRemoteViews") })

        // Night mode turns on: the application hands the change to the host, which redraws.
        var redrawn = 0
        host.cacheManager.getWidget(17)!!.updateQueue.add(EventListener<Any> { redrawn++ })
        val night = Configuration(app.resources.configuration)
        night.uiMode = night.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or Configuration.UI_MODE_NIGHT_YES
        app.onConfigurationChanged(night)
        waitFor { redrawn > 0 }

        // The user taps the widget's refresh: the stand-in's 5 °C is drawn (41° in the default
        // Fahrenheit) once the refresh has finished.
        server.putWeather(YoModel.locationManager.createWeatherRequest(host.model.locationManager.resolveHomeId()!!, "current").locationId, "current",
            """{"provider":{"id":"metar"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"temperature":{"value":"5"}}""")
        app.sendBroadcast(Intent("yo.widget.ACTION_REFRESH").setPackage(app.packageName).putExtra("extra_widget_id", 17))
        waitFor { temperature() == "41°" }

        app.sendBroadcast(Intent("yo.widget.ACTION_REFRESH").setPackage(app.packageName).putExtra("extra_widget_id", 99))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("WidgetController NOT found") })
    }
}
