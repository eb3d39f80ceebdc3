/*
 * Drives the radar screen end to end against a local radar tile server stub. Before the screen is
 * built, the test loads the options, installs a remote config with the stub's account and points
 * the map server address at the stub, which serves capabilities holding thirteen forecast times.
 * It then adds the radar fragment to a bare activity and polls until the controller has built its
 * time moments. It checks that the moments are labelled on whole hours with the first one marked
 * now. Finally it waits until the stub has served a tile and the time line's seek bar spans the
 * four moments.
 */
package app.radar

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.core2.AppContext
import app.core2.KeyValueStore
import app.download.HttpClientHolder
import core.AppHolder
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task2
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.Options
import yo.radar.view.RadarTimeControlBar
import yo.stub.RadarTileServerStub
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class RadarFragmentTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own stub and tearDown
     * closes that one.
     */
    private val server = RadarTileServerStub()

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * Polls the condition and runs the main looper's queued work between checks, because
     * Robolectric runs posted main-thread callbacks only when the looper is idled. The 20 ms sleep
     * gives background network threads time to progress. The condition is checked first, so one
     * that already holds returns at once. It fails with "timed out" after 15 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The remote config as the app's start gets it: the radar account and the cache timeout. */
    private class Config(private val values: Map<String, String>) : KeyValueStore {
        override fun setEnabled(enabled: Boolean) {}
        /**
         * Building a fetch task is unsupported, because the values are given up front.
         */
        override fun createTask(timeoutMs: Long): Task2 = throw UnsupportedOperationException()
        override fun contains(key: String) = values.containsKey(key)
        /**
         * A missing key reads as 0, and a non-numeric value throws NumberFormatException from
         * toLong.
         */
        override fun getLong(key: String) = values[key]?.toLong() ?: 0L
        override fun getString(key: String) = values[key]
        override fun clear() {}
    }

    @Test
    fun radarScreenShowsTheServersFramesOnTheMapAndTheTimeLine() {
        AppContext.application = RuntimeEnvironment.getApplication()
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        HttpClientHolder.client = OkHttpClient()
        val options = Options()
        YoModel.options = options
        // The options load is started and awaited so that the radar model is touched only after it
        // has finished.
        options.loadTask.start()
        waitFor { options.loadTask.isFinished }
        // Encodes a string's platform-default bytes as Base64, the form in which the account
        // values go into the config.
        fun encode(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        YoModel.remoteConfig = YoRemoteConfig(Config(mapOf(
            "network_id_new" to encode("radar-user"),
            "content_provider_id_new" to encode("secret"),
            "radar_capabilities_expired_timeout_min" to "0")))
        // No token or capabilities kept from an earlier run.
        YoModel.radar.authenticationData = null
        // The stub's account matches the two encoded config values, and the map server address is
        // set to the stub's URL.
        server.setAccount("radar-user", "secret")
        DebugOptions.mapServerUrl = server.url
        // The precipitation forecast every 15 minutes from now (10:00) to 13:00.
        val times = (0..12).map { "2026-12-13T%02d:%02d:00".format(10 + it / 4, it % 4 * 15) }
        // Index i maps to hour 10 + i / 4 and minute (i % 4) * 15, so i = 5 gives 11:15 and i = 12
        // gives 13:00. The extent spans zoom 4 to 10 over the whole map.
        server.setCapabilities("""{"images":[{"id":22,"title":"precipitation","times":{"updated":"x","current":0,
            "available":[${times.joinToString(",") { "\"$it\"" }}]},
            "extent":{"minLat":-85,"maxLat":85,"minLon":-180,"maxLon":180,"minZoom":4,"maxZoom":10}}]}""")

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = RadarFragment.create(null)
        // commitNow attaches the fragment synchronously, so its view exists for findViewById
        // below; its radar loading still needs the waits.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The controller is null until the fragment creates it, and the elvis operator keeps the
        // count at 0 until then.
        waitFor { (fragment.controller?.timeMomentsList?.size ?: 0) > 1 }

        // Now, then the whole hours while the forecast comes every 15 minutes.
        val moments = fragment.controller!!.timeMomentsList
        // substring(11, 16) takes HH:mm out of a label shaped like the served ISO times, for
        // example 10:00 from the first one.
        assertEquals(listOf("10:00", "11:00", "12:00", "13:00"), moments.map { it.label.substring(11, 16) })
        assertTrue(moments[0].isNow)
        // The seek bar's max of 3 is the four moments minus one, one position for each moment.
        val timeLine = fragment.requireView().findViewById<RadarTimeControlBar>(R.id.time_control_bar).timeLineSeekBar
        // The live frame's tiles are asked from the radar tile server for the map's view; once
        // they are in, the time line shows the frames.
        waitFor { server.tileRequestCount > 0 && timeLine.seekBarWithLabel.seekBar.max == 3 }
    }
}
