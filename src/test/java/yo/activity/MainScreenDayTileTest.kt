/*
 * Checks that a later day's tile in the forecast panel keeps its weather icon inside its bounds.
 * The clock is frozen, the model loaded, and a three-day forecast for home stored on the server
 * stub before MainScreen starts the screen. A tile whose icon has been laid out is found on the GL
 * thread, and both boxes are then compared in global coordinates.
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
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import ui.weather.WeatherIconView
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenDayTileTest {
    @After
    fun tearDown() = DateTimeUtil.setOverrideDate(0)

    /**
     * On the README's xhdpi phone, with a forecast, a later day's tile holds its
     * weather icon within its box (the tile is 64 dp high at the screen's scale, the icon 24 dp).
     */
    @Test
    fun aDayTileHoldsItsIcon() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 14, 10, 0))
        screen.loadModel()
        // Rounds down to a whole day since the epoch: the frozen 10:00 becomes 00:00 of that day.
        val day = DateTimeUtil.now() / 86400000L * 86400000L
        // Twelve six-hour intervals (21600000 ms each) cover 72 hours from that midnight.
        val intervals = (0 until 12).joinToString(",") {
            // Only the last interval gets a finish, at day plus three days, which closes the
            // forecast's range.
            val finish = if (it == 11) ""","finish":"${DateTimeUtil.formatDateTime(day + 3 * 86400000L)}"""" else ""
            """{"start":"${DateTimeUtil.formatDateTime(day + it * 21600000L)}"$finish,"temperature":{"value":"20"},"sky":{"clouds":{"value":"overcast"}}}"""
        }
        screen.server.putWeather(YoModel.locationManager.createWeatherRequest(YoModel.locationManager.resolveHomeId(), "forecast").locationId, "forecast",
            """{"provider":{"id":"yrno"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"intervals":{"interval":[$intervals]}}""")
        screen.start()
        val panel = screen.win.glView.hud.forecastPanelController.getView()
        val icon = { tile: DayTile -> DisplayUtil.getChildByPath(tile.getContent(), "hc/sky_icon") as WeatherIconView }
        // onGl retries until some tile shows its icon with a width above zero.
        val tile = screen.onGl { panel.children.filterIsInstance<DayTile>().firstOrNull { icon(it).isVisible && icon(it).width > 0 } }
        // Lets two seconds of real time pass, with the main looper idling, before anything is
        // measured.
        val settled = System.currentTimeMillis() + 2000
        screen.waitFor { System.currentTimeMillis() > settled }
        val (box, shown) = screen.onGl {
            val t = tile.localToGlobal(Point3(0f, 0f))
            val i = icon(tile).localToGlobal(Point3(0f, 0f))
            // Each box is listed as left, top, right, bottom, which the assertion compares edge by
            // edge.
            listOf(t.x, t.y, t.x + tile.width, t.y + tile.height) to listOf(i.x, i.y, i.x + icon(tile).width, i.y + icon(tile).height)
        }
        assertTrue("icon $shown, tile $box", shown[0] >= box[0] && shown[1] >= box[1] && shown[2] <= box[2] && shown[3] <= box[3])
    }
}
