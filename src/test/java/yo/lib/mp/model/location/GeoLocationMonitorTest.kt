/*
 * Starts the real app host under Robolectric with a YoServerStub that holds two locations, grants
 * location permissions and enables the network provider, then turns on geo location and applies
 * it. deviceMovesTo advances the looper clock, sends a simulated fix through the shadow
 * LocationManager, and lets the unique "download-geo-location-info" work run by marking its
 * constraints as met. After each move the test polls until the home id matches the stored location
 * nearest the fix.
 */
package yo.lib.mp.model.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.core.AppHost
import java.time.Duration
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.HostApplication
import yo.stub.YoServerStub

/**
 * With the device's location on for home, each fix from the Android location service goes
 * through the host's location monitor to the server, and home follows the device from city to city.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class GeoLocationMonitorTest {
    private val server = YoServerStub()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of this system service is what delivers the simulated fixes.
     */
    private val androidLocations = app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    /**
     * Polls for at most 20 s, idling the main looper and sleeping 20 ms each round; check throws
     * on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun deviceMovesTo(latitude: Double, longitude: Double) {
        // Six minutes of looper time pass first, so any timed callbacks due in that span run
        // before the new fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        val fix = Location(android.location.LocationManager.NETWORK_PROVIDER)
        fix.latitude = latitude
        fix.longitude = longitude
        fix.accuracy = 30f
        fix.time = System.currentTimeMillis()
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix reads
        // as current.
        fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(androidLocations).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        // single throws unless exactly one entry of the unique work is waiting.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-geo-location-info").get()
            .single { it.state == WorkInfo.State.ENQUEUED }
        // Marking the constraints as met lets the queued lookup run on the synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    }

    @Test
    fun theHomeFollowsTheDevice() {
        System.setProperty("yo.serverUrl", server.url)
        server.putLocation("2988507", "Paris",
            """{"id":"2988507","name":"Paris","path":"Europe/France","latitude":48.85,"longitude":2.35,"e_time_zone":"1"}""", 48.85, 2.35)
        server.putLocation("2643743", "London",
            """{"id":"2643743","name":"London","path":"Europe/United Kingdom","latitude":51.51,"longitude":-0.13,"e_time_zone":"0"}""", 51.51, -0.13)
        // WorkManager is set up before the host loads its model.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(androidLocations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true)
        val host = AppHost.getInstance()
        var loaded = false
        // The callback flips the flag once the model load ends, and the wait below polls for it.
        host.startModelLoad { loaded = true }
        waitFor { loaded }
        val locationManager = host.model.locationManager
        locationManager.setGeoLocationEnabled(true)
        // apply is needed after the setter before geo location takes effect.
        locationManager.apply()

        // The fix (48.86, 2.34) is near the stored point (48.85, 2.35), and the next one (51.5,
        // -0.12) is near (51.51, -0.13).
        deviceMovesTo(48.86, 2.34)
        // The expected id goes through normalizeId so it matches the form resolveHomeId returns.
        waitFor { locationManager.resolveHomeId() == LocationId.normalizeId("2988507") }
        deviceMovesTo(51.5, -0.12)
        waitFor { locationManager.resolveHomeId() == LocationId.normalizeId("2643743") }
    }
}
