/*
 * Checks that on a landscape tablet, after a later day's tile is picked, today's forecast tile
 * still receives taps. The clock is fixed at 10:00 and the home gets a seven-day forecast in
 * six-hour steps. The test taps the second day tile, waits for the moment to leave live and for
 * the layout to settle, then hit-tests the stage at today's tile's centre. Tapping today's tile
 * must make the moment live again.
 */
package yo.activity

import app.gl.ShadowHeadlessGles
import app.time.DateTimeUtil
import app.weather3.DayTile
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MouseHelper
import rs.lib.mp.pixi.Point3
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "sw720dp-w1280dp-h800dp-land-hdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenTabletTodayTileTest {
    @After
    fun tearDown() = DateTimeUtil.setOverrideDate(0)

    /**
     * On the landscape tablet, once a later day's tile is picked, the Live button
     * stands below the clock and not over today's tile; a tap on today's tile goes back to live.
     */
    @Test
    fun todaysTileIsTappableAfterALaterDay() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 14, 10, 0))
        screen.loadModel()
        // Rounds now down to a whole day, so at 10:00 this is 0:00 of the same day.
        val day = DateTimeUtil.now() / 86400000L * 86400000L
        // 28 six-hour intervals (21600000 ms each) cover 7 days. Only the last one gets a finish,
        // at day plus 7 days, so the forecast has a definite end.
        val intervals = (0 until 28).joinToString(",") {
            val finish = if (it == 27) ""","finish":"${DateTimeUtil.formatDateTime(day + 7 * 86400000L)}"""" else ""
            """{"start":"${DateTimeUtil.formatDateTime(day + it * 21600000L)}"$finish,"temperature":{"value":"20"},"sky":{"clouds":{"value":"overcast"}}}"""
        }
        // The weather is stored under the forecast request's location id for home, the id the
        // model asks the server for.
        screen.server.putWeather(YoModel.locationManager.createWeatherRequest(YoModel.locationManager.resolveHomeId(), "forecast").locationId, "forecast",
            """{"provider":{"id":"yrno"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"intervals":{"interval":[$intervals]}}""")
        screen.start()
        val moment = screen.win.glModel.momentModel.moment
        // The takeIf gives null until the forecast panel holds at least two day tiles. Index 0 is
        // today's tile and index 1 the next day's.
        val tiles = screen.onGl { screen.win.glView.hud.forecastPanelController.getView().children.filterIsInstance<DayTile>().takeIf { it.size > 1 } }
        tap(screen.win.glThread, tiles[1], screen::waitFor)
        screen.waitFor { screen.onGl { !moment.isLive } }
        // Waits 1.5 s so that the Live button and the panel have finished moving before the hit
        // test.
        val settled = System.currentTimeMillis() + 1500
        screen.waitFor { System.currentTimeMillis() > settled }
        val covering = screen.onGl {
            val stage = screen.win.glView.pixiStage
            val p = tiles[0].localToGlobal(Point3(DisplayUtil.getWidthOf(tiles[0]) / 2, DisplayUtil.getHeightOf(tiles[0]) / 2))
            // Asks the stage which object would receive a touch at the centre of today's tile, the
            // same way a real tap is routed.
            MouseHelper(stage).findTarget(stage, p.x, p.y)
        }
        // The message names the object that lies on top, so a failure shows what covers the tile.
        assertSame("today's tile is under ${covering?.name}", tiles[0], covering)
        tap(screen.win.glThread, tiles[0], screen::waitFor)
        screen.waitFor { screen.onGl { moment.isLive } }
    }
}
