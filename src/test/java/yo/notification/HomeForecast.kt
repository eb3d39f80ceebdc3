/*
 * Prepares a home city with weather for the notification tests. It fills a YoServerStub, points
 * the app at it through the "yo.serverUrl" system property and sets up a test WorkManager with a
 * synchronous executor. It waits for the host's model load, then downloads the city's info on the
 * worker thread and selects it as home. The calls go in this order: start, then runWork for a
 * unique work name, then notification to read what was posted; close shuts the server and clears
 * the property.
 */
package yo.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.core.AppHost
import app.core2.getWorkerThread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.stub.YoServerStub
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * For the notification checks' tests: a fixed home city from the server stand-in whose local hour
 * now is the one asked for, its hourly forecast (from 30 h ago to 48 h ahead, each hour's JSON
 * given by its offset from now) and the check's work chain run to its end.
 */
class HomeForecast {
    private val server = YoServerStub()
    /**
     * Formats times in UTC with no zone suffix, the form the forecast JSON uses.
     */
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC)

    /**
     * Polls for up to 20 s, idling the main looper and sleeping 20 ms on each turn.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun time(millis: Long) = format.format(Instant.ofEpochMilli(millis))

    fun start(localHour: Int, hour: (Int) -> String) {
        val now = System.currentTimeMillis()
        // The zone offset that makes the local hour equal localHour, kept in -12..11. With UTC
        // hour 20 and localHour 8: 8 - 20 + 12 = 0, floorMod 0, minus 12 gives -12. With UTC hour
        // 3 and localHour 13: 13 - 3 + 12 = 22, minus 12 gives 10.
        val offset = Math.floorMod(localHour - (now / 3_600_000L % 24).toInt() + 12, 24) - 12
        System.setProperty("yo.serverUrl", server.url)
        server.putLocation("gn:5128581", "Springfield", """{"id":"5128581","name":"Springfield","path":"America/USA",""" +
            """"latitude":40.7,"longitude":-74.0,"e_time_zone":"${if (offset < 0) "-" else ""}${Math.abs(offset)}:00"}""", 40.7, -74.0)
        // The start of the UTC hour 30 hours before the current one.
        val first = (now / 3_600_000L - 30) * 3_600_000L
        val intervals = (0 until 80).joinToString(",") { i ->
            val start = first + i * 3_600_000L
            // Whole hours from now, rounded down: the hour in progress, i = 30, gets -1 and the
            // next one gets 0, unless now falls exactly on the hour.
            val h = Math.floorDiv(start - now, 3_600_000L).toInt()
            """{"start":"${time(start)}",${hour(h)}${if (i == 79) ""","finish":"${time(start + 3_600_000L)}"""" else ""}}"""
        }
        server.putWeather("gn:5128581", "forecast", """{"provider":{"id":"yrno"},"updateTime":{"value":"${time(now)}"},""" +
            """"intervals":{"finish":"${time(first + 80 * 3_600_000L)}","interval":[$intervals]}}""")
        server.putWeather("gn:5128581", "current", """{"provider":{"id":"metar"},"updateTime":{"value":"${time(now)}"},"temperature":{"value":"12"}}""")
        val app = RuntimeEnvironment.getApplication()
        // With SynchronousExecutor, work runs on the thread that starts it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
        // The user picked the city as home before.
        var home = false
        getWorkerThread().post {
            // The info is downloaded on the worker thread, and its finish signal selects the city
            // as home and applies the location manager.
            val task = LocationInfoDownloadTask(ServerLocationInfoRequest("gn:5128581").also { it.clientItem = "test" })
            task.onFinishSignal.addOnceFunction {
                YoModel.locationManager.selectHomeLocation(task.info!!)
                YoModel.locationManager.apply()
                home = true
            }
            task.start()
        }
        waitFor { home }
    }

    fun runWork(name: String) {
        val app = RuntimeEnvironment.getApplication()
        val workManager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The work has to be enqueued before its items can be listed.
        waitFor { workManager.getWorkInfosForUniqueWork(name).get().isNotEmpty() }
        // The weather update waits for a delay and a network; the notification step follows it.
        for (work in workManager.getWorkInfosForUniqueWork(name).get().filter { it.state == WorkInfo.State.ENQUEUED }) {
            // Only items still ENQUEUED are released from their delay and constraints.
            driver.setAllConstraintsMet(work.id)
            driver.setInitialDelayMet(work.id)
        }
        // isFinished holds for succeeded, failed and cancelled work alike.
        waitFor { workManager.getWorkInfosForUniqueWork(name).get().all { it.state.isFinished } }
    }

    fun notification(id: Int): Notification? {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Gives null when nothing was posted under this id.
        return shadowOf(manager).getNotification(id)
    }

    fun close() {
        server.close()
        // Cleared so the server URL does not stay set after the test.
        System.clearProperty("yo.serverUrl")
    }
}
