/*
 * Checks under Robolectric that the weather download for the home location runs in the background
 * once the app model has loaded. WorkManager's test mode runs the work on the test thread. A local
 * server stub serves a canned current-weather reply. The test finds the unique work item for the
 * home location, releases its constraints and period delay through the test driver, and then polls
 * the weather cache until the stubbed temperature appears. The server address reaches the app
 * through the system property yo.serverUrl, which is set before the model load starts.
 */
package yo.host.work

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.core.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.HostApplication
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.stub.YoServerStub

/**
 * Once the model is loaded, WeatherDownloadScheduler enqueues the home location's weather
 * download, and the WeatherDownloadWorker fetches it from the server into the weather cache.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class WeatherDownloadSchedulerTest {
    /**
     * Local HTTP stub that stands in for the weather server; putWeather fills it before the worker
     * asks.
     */
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        // Clears the property so that later tests in the same JVM do not point at this stub after
        // it is closed.
        System.clearProperty("yo.serverUrl")
    }

    /**
     * Polls the condition for up to 20 s and fails with IllegalStateException("timed out") after
     * that. Each round drains the Robolectric main looper so that callbacks posted there run, then
     * sleeps 20 ms so that background threads can progress.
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
    fun theHomeWeatherIsDownloadedInTheBackground() {
        System.setProperty("yo.serverUrl", server.url)
        val context = RuntimeEnvironment.getApplication()
        // SynchronousExecutor runs released work on the calling thread. The test WorkManager is
        // set up before the model load, which the test expects to enqueue the download.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val host = AppHost.getInstance()
        var loaded = false
        host.startModelLoad { loaded = true }
        waitFor { loaded }
        val locationManager = host.model.locationManager
        val homeId = locationManager.resolveHomeId()
        // The request supplies the locationId under which the stub stores the reply and the key
        // used to read the cache afterwards.
        val request = locationManager.createWeatherRequest(homeId, "current")
        server.putWeather(request.locationId, "current",
            """{"provider":{"id":"metar"},"updateTime":{"value":"2026-12-13T10:00:00"},"temperature":{"value":"-3.5"}}""")
        val workManager = WorkManager.getInstance(context)
        // single() fails if the unique work name matches no item or more than one.
        val work = workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.getUniqueWorkName(homeId, "current")).get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        driver.setAllConstraintsMet(work.id)
        // The test treats the work as periodic: it releases both the constraints and the period
        // delay so that the driver runs it now instead of waiting.
        driver.setPeriodDelayMet(work.id)
        // Re-reads the cache on every poll; the nullable cast lets the lambda return null until a
        // record exists.
        val record = { WeatherManager.cache.getRecord(request, false) as CurrentWeatherRecord? }
        // The stub's "-3.5" string must come through parsing as the float -3.5f.
        waitFor { record()?.weather?.temperature?.value == -3.5f }
        // After a successful run, periodic work goes back to ENQUEUED for its next period, so
        // ENQUEUED here means the run completed without being cancelled.
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(work.id).get()!!.state)
    }
}
