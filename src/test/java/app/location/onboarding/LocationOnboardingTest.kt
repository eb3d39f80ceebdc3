/*
 * An end-to-end Robolectric test of the first-run flow in MainActivity under HostApplication. A
 * YoServerStub holding one location is set as yo.serverUrl, and WorkManager is set up for tests
 * with a synchronous executor. The test enables the location feature and the network provider,
 * waits for LocationPermissionFragment, taps its button, then grants the requested permissions and
 * reports the result, expecting LoadingFragment next. Next it simulates a network fix, lets the
 * unique work "download-geo-location-info" run, and waits until the activity's onboarding is null.
 * The home id must then be the stub location's normalized id.
 */
package app.location.onboarding

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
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
import yo.activity.MainActivity
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.stub.YoServerStub

/**
 * On the first run the main activity shows the location onboarding; the user allows the
 * location, the device reports where it is, the server names the city, and it becomes home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LocationOnboardingTest {
    /**
     * There is one stub per test. tearDown closes it and clears the property, so that later tests
     * do not reach it.
     */
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    /**
     * Polls the condition while idling the main looper, every 20 ms for up to 20 s. It fails with
     * an IllegalStateException "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun theFirstRunDetectsTheCityAndMakesItHome() {
        // Set before the activity is built, so the app uses the stub.
        System.setProperty("yo.serverUrl", server.url)
        server.putLocation("2988507", "Paris",
            """{"id":"2988507","name":"Paris","path":"Europe/France","latitude":48.85,"longitude":2.35,"e_time_zone":"1"}""", 48.85, 2.35)
        val app = RuntimeEnvironment.getApplication()
        // With the synchronous executor, enqueued work runs on the calling thread once its
        // constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.getFragment() is LocationPermissionFragment }
        activity.findViewById<Button>(R.id.button).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // The permissions are granted both in the shadow application and through the activity's
        // callback below.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(activity.getFragment() is LoadingFragment)

        val fix = Location(LocationManager.NETWORK_PROVIDER)
        // The fix is near, but not exactly at, the point stored in the stub.
        fix.latitude = 48.86
        fix.longitude = 2.34
        fix.accuracy = 30f
        fix.time = System.currentTimeMillis()
        shadowOf(locationManager).simulateLocation(fix)
        // Idling delivers the fix, which leads to the lookup work being enqueued.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one work item exists under that unique name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download-geo-location-info").get().single()
        // The test driver marks the work's constraints as met, so it runs on the synchronous
        // executor.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        waitFor { activity.onboarding == null }
        // normalizeId makes the expected value use the same id form as the resolved home id.
        assertEquals(LocationId.normalizeId("2988507"), YoModel.locationManager.resolveHomeId())
    }
}
