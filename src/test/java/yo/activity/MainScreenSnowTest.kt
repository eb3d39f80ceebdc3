/*
 * Checks that snow in the current weather makes the landscape's season winter, and that the
 * landscape's day follows the home's own time zone and not UTC. A stub server answers for one
 * location and its current weather. The model loads, the location becomes home through a real
 * download task on the worker thread, and the screen starts. The test waits until the landscape
 * and the weather are ready, reads the day on the GL thread, and compares only the error logs
 * written after the model load.
 */
package yo.activity

import android.util.Log
import app.core.AppHost
import app.core2.getWorkerThread
import app.gl.ShadowHeadlessGles
import app.time.DateTimeUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenSnowTest {
    @After
    fun tearDown() = DateTimeUtil.setOverrideDate(0)

    /**
     * At a home three hours east of Greenwich, 20 minutes after its midnight on Saturday 28
     * March 2037 (spring on its season map), with snow on the ground in the current weather, the
     * landscape's day is that Saturday and its season is winter. Nothing is filed.
     */
    @Test
    fun snowMakesWinterOnTheLocalDayEastOfGreenwich() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 3, 27, 21, 20))
        // The same id keys the location, its weather and the download request below, so all three
        // must match.
        val id = "gn:524901"
        screen.server.putLocation(id, "Moscow",
            """{"id":"524901","name":"Moscow","path":"2017370/524901","latitude":55.75,"longitude":37.62,"e_time_zone":"3:00"}""", 55.75, 37.62)
        // The update time is the overridden now, so the report counts as current. The snow level
        // under precipitation is what should turn the season to winter.
        screen.server.putWeather(id, "current", """{"provider":{"id":"metar"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},""" +
            """"temperature":{"value":"1"},"sky":{"clouds":{"value":"overcast"},"precipitation":{"mode":"no","snow":{"level":"0.45"}}}}""")
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        screen.waitFor { loaded }
        // Collects only error-level lines and crash reports under the YoPrint tag, as message plus
        // throwable.
        val errors = { ShadowLog.getLogsForTag("YoPrint").filter { it.type == Log.ERROR || it.msg == "crash report" }.map { "${it.msg} ${it.throwable}" } }
        // Errors logged while the model loaded are left out; only the ones after this count are
        // compared at the end.
        val before = errors().size
        // The user picked the place as home before.
        var home = false
        getWorkerThread().post {
            // A real download through the stub server is used, so the home is built from server
            // data and not from a fixed id.
            val task = LocationInfoDownloadTask(ServerLocationInfoRequest(id).also { it.clientItem = "test" })
            task.onFinishSignal.addOnceFunction {
                // The home is selected and applied only once the task has finished, because its
                // info is read here.
                YoModel.locationManager.selectHomeLocation(task.info!!)
                YoModel.locationManager.apply()
                home = true
            }
            task.start()
        }
        screen.waitFor { home }
        screen.start()
        // The day is only read after both the landscape and the current weather are in; before
        // that the season could still be the season map's.
        screen.waitFor { screen.onGl { screen.win.glView.landscapeLoader.isReady() && screen.win.glModel.location.weather.current.have() } }
        // The extra two seconds give the landscape time to settle after the weather arrives.
        val settled = System.currentTimeMillis() + 2000
        screen.waitFor { System.currentTimeMillis() > settled }
        val day = screen.onGl { screen.win.glView.getScreen()?.landscape?.context?.getDay() }
        // With the zone's three hours added, 21:20 on the overridden clock becomes 0:20 on the
        // next local day, so the expected date is that day's midnight. Week day 7 stands for that
        // Saturday in this numbering.
        assertEquals(listOf("2037-03-28T00:00:00", 7, "winter"), screen.onGl { listOf(DateTimeUtil.formatDateTime(day.date), day.weekDay, day.seasonId) })
        // Lines about duplicate successful requests, and lines starting with a "[SEVERE] name="
        // pattern, are not counted.
        assertEquals(emptyList<String>(), errors().drop(before).filter { "duplicate successful requests" !in it && !Regex("""^\s*\[SEVERE] [\w.()]+=""").containsMatchIn(it) })
    }
}
