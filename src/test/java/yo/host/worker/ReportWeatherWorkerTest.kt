/*
 * Checks under Robolectric that ReportWeatherWorker posts a weather report to a local stub of the
 * report server, and that a report the server refuses is left queued for a retry. setUp wires the
 * process-wide AppContext and HttpClientHolder, installs WorkManager's test mode and points the
 * yo.ugcServerUrl property at the stub. runReport enqueues a request, releases the work's
 * constraints through the test driver and polls until the first attempt is over. The stub keeps
 * each report it accepted as a map of form fields, which the assertions read.
 */
package yo.host.worker

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.core2.AppContext
import app.download.HttpClientHolder
import app.weather2.WeatherRequest2
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.stub.UgcServerStub

@RunWith(RobolectricTestRunner::class)
class ReportWeatherWorkerTest {
    /**
     * Collects accepted reports in server.reports; refused ones are not added.
     */
    private val server = UgcServerStub()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppContext.application = context
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // A plain OkHttpClient in the shared holder, used by the worker for its HTTP calls.
        HttpClientHolder.client = OkHttpClient()
        System.setProperty("yo.ugcServerUrl", server.url)
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.ugcServerUrl")
    }

    /**
     * ReportWeatherWorker.enqueue uses the unique name "reportWeather", so single() finds exactly
     * the one item enqueued just before.
     */
    private fun runReport(request: WeatherRequest2): WorkInfo {
        ReportWeatherWorker.enqueue(context, request)
        val workManager = WorkManager.getInstance(context)
        val id = workManager.getWorkInfosForUniqueWork("reportWeather").get().single().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        val end = System.currentTimeMillis() + 20000
        while (true) {
            val info = workManager.getWorkInfoById(id).get()!!
            // Returns once the work has run at least once and is no longer RUNNING.
            // runAttemptCount > 0 rules out the ENQUEUED state before the first run; a retry is
            // reported as ENQUEUED with one attempt made.
            if (info.state != WorkInfo.State.RUNNING && info.runAttemptCount > 0) return info
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun reportReachesTheServerAndARefusedOneIsRetried() {
        // A fully filled request, so every field the test checks has a value to send.
        val request = WeatherRequest2()
        request.weather = "rain"
        request.holdForMs = 1800000L
        request.utcObserved = 1700000000000L
        request.lat = 59.9
        request.lon = 30.3
        request.locationId = "2643743"
        // A success makes the work SUCCEEDED, since this work is not periodic.
        assertEquals(WorkInfo.State.SUCCEEDED, runReport(request).state)
        val report = server.reports.single()
        assertEquals("rain", report["weather"])
        // holdForMs is sent under the key "holdFor" as a decimal string, so 1800000L arrives as
        // "1800000".
        assertEquals("1800000", report["holdFor"])
        assertEquals("59.9", report["lat"])
        assertEquals("2643743", report["locationId"])
        // The accuracy of the home location is unknown (NaN) and is not sent.
        assertEquals(null, report["accuracy"])

        // A report that the server refuses stays queued for another try.
        val refused = WeatherRequest2()
        // A blank WeatherRequest2 with no fields set.
        assertEquals(WorkInfo.State.ENQUEUED, runReport(refused).state)
        // The count is still one: the refused report was not stored by the stub.
        assertEquals(1, server.reports.size)
    }
}
