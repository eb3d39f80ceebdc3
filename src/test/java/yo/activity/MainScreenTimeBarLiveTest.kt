/*
 * Checks that the time bar keeps following the clock while the screen is live. The clock is fixed
 * at 10:00 and one forecast interval from 0:00 to a day later is served. The test waits until the
 * bar's marker and the weather layer's live icon both sit at now's x. It then moves the override
 * ten minutes ahead and polls for up to 20 s until both have moved to the new now's x.
 */
package yo.activity

import app.gl.ShadowHeadlessGles
import app.time.DateTimeUtil
import app.timebar.temperature.WeatherLayer
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ui.weather.WeatherIconView
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenTimeBarLiveTest {
    @After
    fun tearDown() = DateTimeUtil.setOverrideDate(0)

    /**
     * The main screen is open and live, and ten minutes pass on the clock; within the
     * model's live ticks (5 s) the time bar's marker and its weather layer's live icon (which
     * stands 2 density px left of its time) move to now's x.
     */
    @Test
    fun theLiveMarkerFollowsNow() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 14, 10, 0))
        screen.loadModel()
        // Ten hours (36000000 ms) before 10:00 gives 0:00, and now plus 86400000 ms gives one day
        // ahead, so now lies inside the single interval.
        val (from, to) = DateTimeUtil.formatDateTime(DateTimeUtil.now() - 36000000L) to DateTimeUtil.formatDateTime(DateTimeUtil.now() + 86400000L)
        screen.server.putWeather(YoModel.locationManager.createWeatherRequest(YoModel.locationManager.resolveHomeId(), "forecast").locationId, "forecast",
            """{"provider":{"id":"yrno"},"updateTime":{"value":"$from"},"intervals":{"interval":[{"start":"$from","finish":"$to","temperature":{"value":"20"}}]}}""")
        screen.start()
        // The takeIf gives null until the forecast has at least one day.
        screen.onGl { screen.win.glModel.location.weather.forecast.findForecastDayCount().takeIf { it > 0 } }
        val track = screen.win.glView.hud.timeBarController.getView().getTrack()
        val moment = screen.win.glModel.momentModel.moment
        val xs = {
            screen.onGl {
                // When the layer has no live icon yet, the block returns null.
                val icon = track.children.filterIsInstance<WeatherLayer>().first().getChildByNameOrNull("icon_live") as WeatherIconView? ?: return@onGl null
                val now = track.timeToX(moment.getCurrentLocalTime())
                // Each value is a horizontal offset from now's x in pixels. The first is the
                // marker's centre, its labels' x plus half the marker size. The second is the
                // icon's centre plus 2 density pixels, because the icon stands that far left of
                // its time.
                listOf(track.getLabels().x + track.markerSize / 2 - now, icon.x + icon.width / 2 + 2 * track.requireStage().sceneTracker.density - now)
            }
        }
        // Both offsets must be under half a pixel to count as at now.
        val atNow = { xs().all { abs(it) < 0.5f } }
        screen.waitFor(atNow)
        // Moves the clock 600000 ms, that is ten minutes, ahead. The bar can only follow through
        // the model's own live ticks.
        DateTimeUtil.setOverrideDate(DateTimeUtil.now() + 600000L)
        val end = System.currentTimeMillis() + 20000
        // The poll stops at the deadline instead of failing there, so the assert below can report
        // the offsets it saw.
        screen.waitFor { atNow() || System.currentTimeMillis() > end }
        assertTrue("the marker's and the live icon's x less now's: ${xs()}", atNow())
    }
}
