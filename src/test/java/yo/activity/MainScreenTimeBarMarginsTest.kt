/*
 * Checks that the time bar's marker, weather icons and temperature labels stay within the bar when
 * the moment is moved to tomorrow's midnight. Six days of three-hour forecast intervals, starting
 * at yesterday's local midnight, are served. After a two-second settle the test gathers the left
 * and right edges of every visible part, relative to the bar's origin, and requires each one to
 * lie between 0 and the bar's width.
 */
package yo.activity

import app.gl.ShadowHeadlessGles
import app.time.DateTimeUtil
import app.timebar.temperature.WeatherLayer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenTimeBarMarginsTest {
    @After
    fun tearDown() = DateTimeUtil.setOverrideDate(0)

    /**
     * The moment goes to tomorrow's 0:00; the time bar's marker there, its weather
     * icons (the first one at the day's start) and its temperature labels lie within the bar.
     */
    @Test
    fun theBarsPartsLieWithinTheBar() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 14, 10, 0))
        screen.loadModel()
        // Three-hour intervals from yesterday's local 0:00 (the home's zone is GMT+1), overcast and clear in turn
        val day = DateTimeUtil.now() / 86400000L * 86400000L - 90000000L
        // 48 three-hour intervals (10800000 ms) cover 6 days, and only the last one gets a finish.
        // Temperatures run 20 to 24 in turn and the clouds alternate, so the bar gets different
        // icons and labels.
        val intervals = (0 until 48).joinToString(",") {
            val finish = if (it == 47) ""","finish":"${DateTimeUtil.formatDateTime(day + 6 * 86400000L)}"""" else ""
            """{"start":"${DateTimeUtil.formatDateTime(day + it * 10800000L)}"$finish,"temperature":{"value":"${20 + it % 5}"},"sky":{"clouds":{"value":"${if (it % 2 == 0) "overcast" else "clear"}"}}}"""
        }
        screen.server.putWeather(YoModel.locationManager.createWeatherRequest(YoModel.locationManager.resolveHomeId(), "forecast").locationId, "forecast",
            """{"provider":{"id":"yrno"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"intervals":{"interval":[$intervals]}}""")
        screen.start()
        // The takeIf gives null until the forecast has a day.
        screen.onGl { screen.win.glModel.location.weather.forecast.findForecastDayCount().takeIf { it > 0 } }
        val track = screen.win.glView.hud.timeBarController.getView().getTrack()
        val moment = screen.win.glModel.momentModel.moment
        // Sets the moment to one day after its local day start, which is tomorrow's 0:00. The
        // change is then dispatched so the bar lays out for it. The true gives onGl a non-null
        // result.
        screen.onGl { moment.setLocalTime(moment.getDayStartLocal() + 86400000L); moment.dispatchChangeIfDirty(); true }
        // Waits a fixed two seconds so the bar's layout for the new moment is complete before
        // measuring.
        val settled = System.currentTimeMillis() + 2000
        screen.waitFor { System.currentTimeMillis() > settled }
        // Each visible part gives two x values, for its left edge at 0 and its right edge at its
        // width, measured from the track's global origin. The marker counts as the labels with the
        // marker size as its width.
        val xs = screen.onGl {
            val parts = track.children.filterIsInstance<WeatherLayer>().first().children + track.getTemperatureLayer().children
            (parts.filter { it.isVisible }.map { it to DisplayUtil.getWidthOf(it) } + (track.getLabels() to track.markerSize)).flatMap { (part, w) ->
                listOf(0f, w).map { (part as DisplayObject).localToGlobal(Point3(it, 0f)).x - track.localToGlobal(Point3(0f, 0f)).x }
            }
        }
        // More than four edges means that at least one part besides the marker was measured.
        assertTrue("x of the bar's parts' edges, bar 0..${track.width}: $xs", xs.size > 4 && xs.all { it >= 0f && it <= track.width })
    }
}
