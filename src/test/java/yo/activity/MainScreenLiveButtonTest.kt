/*
 * Fixes the app clock at 14 Dec 2037 10:00, gives the home location a single forecast interval and
 * starts the main screen. It picks the second day tile, then taps the Live button and polls
 * GL-thread state until today's tile is selected and the button rests at its hidden x. The date
 * override is reset to 0 after each test, so later tests run on the real clock.
 */
package yo.activity

import app.gl.ShadowHeadlessGles
import app.time.DateTimeUtil
import app.weather3.DayTile
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenLiveButtonTest {
    @After
    fun tearDown() = DateTimeUtil.setOverrideDate(0)

    /**
     * After a later day's tile is picked, the Live button takes the window's moment
     * back to live, and the moment's listeners see it: today's tile is selected again and the button
     * slides out to its hiddenX.
     */
    @Test
    fun theLiveButtonGoesBackToToday() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 14, 10, 0))
        screen.loadModel()
        // The interval runs from 10 h (36000000 ms) before now to 3 days after, so the forecast
        // panel can show more than one day tile.
        val (from, to) = DateTimeUtil.formatDateTime(DateTimeUtil.now() - 36000000L) to DateTimeUtil.formatDateTime(DateTimeUtil.now() + 3 * 86400000L)
        screen.server.putWeather(YoModel.locationManager.createWeatherRequest(YoModel.locationManager.resolveHomeId(), "forecast").locationId, "forecast",
            """{"provider":{"id":"yrno"},"updateTime":{"value":"$from"},"intervals":{"interval":[{"start":"$from","finish":"$to","temperature":{"value":"20"}}]}}""")
        screen.start()
        val hud = screen.win.glView.hud
        val button = hud.liveButtonController
        // Null while the panel has fewer than two tiles, since tiles[1] is tapped next.
        val tiles = screen.onGl { hud.forecastPanelController.getView().children.filterIsInstance<DayTile>().takeIf { it.size > 1 } }
        tap(screen.win.glThread, tiles[1]) { screen.waitFor(it) }
        screen.waitFor { screen.onGl { !screen.win.glModel.momentModel.moment.isLive && button.view.x == button.visibleX.toFloat() } }
        tap(screen.win.glThread, button.view) { screen.waitFor(it) }
        val shown = { screen.onGl { listOf(tiles[0].selected, button.view.x - button.hiddenX) } }
        val end = System.currentTimeMillis() + 5000
        // The 5 s deadline ends the wait either on a match or on timeout, and the assertion below
        // then prints the values seen.
        screen.waitFor { shown() == listOf(true, 0f) || System.currentTimeMillis() > end }
        assertTrue("today's tile selected, the button's x less its hiddenX: ${shown()}", shown() == listOf(true, 0f))
    }
}
