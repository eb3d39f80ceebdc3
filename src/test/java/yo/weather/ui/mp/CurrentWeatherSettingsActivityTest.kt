/*
 * Tests CurrentWeatherSettingsActivity and the stations map it opens, against a YoServerStub whose
 * URL is both set as a system property and handed to YoServer. openForParis stores a Paris
 * LocationInfo, starts the screen with its id, waits for more than two rows and lays the list out
 * so view holders exist. The tests click rows, press back and read what LocationInfoCollection
 * stores, or read the adapter's stations list. The map test taps markers at points from the map's
 * projection and reads the StationWeatherFragment panel.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.state2.AppServices
import app.station.weather.StationWeatherFragment
import app.time.DateTimeUtil
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import core.AppHolder
import network.OngoingNotificationServiceController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import rs.lib.mp.json.JsonHelper
import weather.settings.HeaderItem
import weather.settings.ProviderItem2
import weather.settings.StationItem
import yo.app.R
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.WeatherManager
import yo.stub.YoServerStub
import yo.weather.ui.mp.map.StationsMapActivity

@RunWith(RobolectricTestRunner::class)
class CurrentWeatherSettingsActivityTest {
    /**
     * Polls the condition, running the main looper and sleeping 20 ms between tries, and fails
     * after 15 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private val server = YoServerStub()

    @After
    fun tearDown() {
        // Closing the stub and clearing the property keeps one test's server from serving the next
        // test.
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    /** The screen opened for Paris (a fresh info, with no providers of its own), once its rows are listed. */
    private fun openForParis(): CurrentWeatherSettingsActivity {
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        AppServices.ongoingNotificationController = OngoingNotificationServiceController()
        LocationInfoCollection.put(LocationInfo(ServerLocationInfo(JsonHelper.parseObject(
            """{"id":"2988507","name":"Paris","path":"Europe/France","latitude":48.85,"longitude":2.35,"e_time_zone":"1"}"""
        ))))
        val intent = Intent(RuntimeEnvironment.getApplication(), CurrentWeatherSettingsActivity::class.java)
            .putExtra("extra_location_id", "2988507")
        val controller = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, intent)
        // The model's start, if it comes now, takes the setting; a model already started takes the call.
        System.setProperty("yo.serverUrl", server.url)
        YoServer.instantiate(server.getUrl(), "test")
        val activity = controller.setup().get()
        // More than two rows means the list holds at least three rows, so both the header and
        // provider rows are present.
        waitFor { (activity.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount ?: 0) > 2 }
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Measuring and laying the list out at 1000×4000 makes RecyclerView bind rows, so
        // findViewHolderForAdapterPosition can return their holders.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        return activity
    }

    /**
     * The adapter's stations list is the data behind the rows, mixing HeaderItem, ProviderItem2
     * and StationItem entries.
     */
    private fun rows(activity: CurrentWeatherSettingsActivity) =
        (activity.findViewById<RecyclerView>(R.id.list).adapter as app.providers.StationAdapter).stations

    /**
     * Opened for one location, the screen lists the current-weather providers; the one tapped is
     * saved as that location's provider when the user goes back.
     */
    @Test
    fun aProviderPickedForALocationIsSavedOnBack() {
        val activity = openForParis()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Row 0 is the service header, the provider rows follow it.
        val holder = list.findViewHolderForAdapterPosition(2)!!
        holder.itemView.performClick()
        // The expected id is read from the item at the same position 2 that was clicked.
        val picked = rows(activity)[2] as ProviderItem2

        // Back must both finish the screen and save the pick; each is asserted.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(picked.id, LocationInfoCollection.get("2988507").getProviderId("current"))
    }

    /**
     * Foreca picked for one location asks whether its forecast should come from Foreca too: No
     * keeps Foreca for the current weather alone, Yes takes its forecast as well.
     */
    @Test
    fun theForecaQuestionSavesWhatTheAnswerSays() {
        val paris = { LocationInfoCollection.get("2988507") }
        // Each answer gets a freshly opened screen, the negative button first, then the positive
        // one.
        for (answer in listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)) {
            val activity = openForParis()
            // The row is found by provider id rather than by a fixed position.
            val foreca = rows(activity).indexOfFirst { it is ProviderItem2 && it.id == "foreca" }
            activity.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(foreca)!!.itemView.performClick()
            activity.onBackPressed()
            // After back, the newest alert dialog is the question, and the button under test
            // answers it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.isFinishing)
            assertEquals("foreca", paris().getProviderId("current"))
            // Only the positive answer also sets the forecast provider; the negative one leaves it
            // null.
            assertEquals(if (answer == AlertDialog.BUTTON_POSITIVE) "foreca" else null, paris().getProviderId("forecast"))
            // The global current-weather provider stays unset, so the pick applies only to this
            // location.
            assertNull(WeatherManager.getProviderId("current"))
        }
    }

    /** The stations the server lists around the location follow the map header, nearest first. */
    @Test
    fun theStationsAroundTheLocationAreListed() {
        // Orly at (48.72, 2.38) differs from Paris (48.85, 2.35) by 0.13° and 0.03°, and Charles
        // de Gaulle at (49.01, 2.55) by 0.16° and 0.20°, so Orly is nearer and must be listed
        // first.
        server.putStation("LFPG", "Paris Charles de Gaulle", "metar", null, 49.01, 2.55)
        server.putStation("LFPO", "Paris Orly", "metar", null, 48.72, 2.38)
        val activity = openForParis()
        waitFor { rows(activity).any { it is StationItem } }
        val rows = rows(activity)
        val header = rows.indexOfFirst { it is HeaderItem && it.subtitle == "Map" }
        assertEquals("Paris - Weather stations", rows[header].description)
        assertEquals(listOf("Paris Orly", "Paris Charles de Gaulle"), rows.filterIsInstance<StationItem>().map { it.title })
        // Stations start right after the map header, with no row between them.
        assertEquals(header + 1, rows.indexOfFirst { it is StationItem })
    }

    /**
     * The map header opens the stations map; a tapped station shows its name, and its weather
     * panel (StationWeatherFragment) shows progress, then the station's own icon and text from the
     * server. A station whose weather request fails shows no icon and nothing of the one before.
     * Re-created (the device turned), the map shows the selected station's panel again, which the
     * first Back clears and the second leaves.
     */
    @Test
    fun aTappedStationShowsItsOwnWeather() {
        server.putStation("LFPG", "Paris Charles de Gaulle", "metar", null, 49.01, 2.55)
        server.putStation("LFPO", "Paris Orly", "metar", null, 48.72, 2.38)
        server.putStation("LFPB", "Paris Le Bourget", "metar", null, 48.97, 2.44)
        // Builds current-weather JSON stamped with the present time, carrying temperature t and
        // cloud value clouds.
        val weather = { t: String, clouds: String -> """{"provider":{"id":"metar"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"temperature":{"value":"$t"},"sky":{"clouds":{"value":"$clouds"}}}""" }
        // Only LFPG and LFPO get weather; LFPB has none on the stub, which gives the failing
        // request below.
        server.putStationWeather("LFPG", weather("10", "clear"))
        server.putStationWeather("LFPO", weather("-5", "overcast"))
        val settings = openForParis()
        waitFor { rows(settings).any { it is StationItem } }
        val header = rows(settings).indexOfFirst { it is HeaderItem && it.subtitle == "Map" }
        settings.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(header)!!.itemView.findViewById<View>(R.id.button).performClick()
        // The map is started for a result, and its intent is reused to build the map activity.
        val intent = shadowOf(settings).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(StationsMapActivity::class.java, intent).setup().visible()
        var activity = controller.get()
        // Fragments of every depth are collected, so the map and the panel are found wherever they
        // are nested.
        fun fragments(m: FragmentManager): List<Fragment> = m.fragments + m.fragments.flatMap { fragments(it.childFragmentManager) }
        val mapFragment = { fragments(activity.supportFragmentManager).filterIsInstance<SupportMapFragment>().firstOrNull() }
        // A map view with nonzero width has been laid out and can project points.
        waitFor { (mapFragment()?.view?.width ?: 0) > 0 }
        // single() fails if the panel fragment is missing or present twice.
        val panel = { fragments(activity.supportFragmentManager).filterIsInstance<StationWeatherFragment>().single().view }
        val shown = { id: Int -> panel()!!.findViewById<View>(id).visibility == View.VISIBLE }
        fun tap(place: LatLng) {
            var p: android.graphics.Point? = null
            // The screen point comes from the map's own projection of the station's LatLng, which
            // is delivered asynchronously.
            mapFragment()!!.getMapAsync { p = it.projection.toScreenLocation(place) }
            waitFor { p != null }
            val now = SystemClock.uptimeMillis()
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // A down and an up at one point with the same timestamp act as a tap on the
                // marker.
                mapFragment()!!.requireView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, p!!.x.toFloat(), p!!.y.toFloat(), 0))
            }
        }
        val icons = mutableListOf<Int>()
        // The served 10 and -5 appear as "50°" and "23°", matching the Fahrenheit conversion
        // 10×9/5+32=50 and -5×9/5+32=23.
        for ((station, name, text) in listOf(Triple(LatLng(49.01, 2.55), "Paris Charles de Gaulle", "50°"), Triple(LatLng(48.72, 2.38), "Paris Orly", "23°"))) {
            // Taps before the stations are on the map find no marker.
            waitFor { tap(station); activity.findViewById<TextView>(R.id.station_name).text.toString() == name }
            // Progress shows as soon as the name changes, before the weather has arrived.
            assertTrue(shown(R.id.progress))
            waitFor { !shown(R.id.progress) }
            assertEquals(text, panel()!!.findViewById<TextView>(R.id.text).text.toString())
            assertTrue(shown(R.id.icon) && shown(R.id.text))
            icons.add(shadowOf(panel()!!.findViewById<ImageView>(R.id.icon).drawable).createdFromResId)
        }
        // Clear and overcast skies must give two different icon resources.
        assertEquals(2, icons.distinct().size)
        tap(LatLng(48.97, 2.44))
        assertEquals("Paris Le Bourget", activity.findViewById<TextView>(R.id.station_name).text.toString())
        waitFor { !shown(R.id.progress) }
        // The failed request shows neither icon nor text, so nothing is left over from Orly.
        assertFalse(shown(R.id.icon) || shown(R.id.text))

        waitFor { tap(LatLng(48.72, 2.38)); activity.findViewById<TextView>(R.id.station_name).text.toString() == "Paris Orly" }
        // recreate rebuilds the activity, and the selected station's panel must come back.
        controller.recreate()
        activity = controller.get()
        waitFor { (mapFragment()?.view?.width ?: 0) > 0 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.station_panel).visibility)
        assertEquals("Paris Orly", activity.findViewById<TextView>(R.id.station_name).text.toString())
        waitFor { !shown(R.id.progress) }
        assertEquals("23°", panel()!!.findViewById<TextView>(R.id.text).text.toString())
        activity.onBackPressed()
        // The first back only hides the panel, and the activity keeps running until the second.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.station_panel).visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
