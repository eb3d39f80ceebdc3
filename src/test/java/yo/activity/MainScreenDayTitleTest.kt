/*
 * Runs the main screen under Robolectric with a fixed date and a six-day stub forecast, then
 * checks that each forecast day tile's title fits horizontally inside its tile. The test overrides
 * the date, loads the model, feeds the server a forecast for the home location and starts the
 * screen. It then waits on the GL thread until the forecast reports six days and lets the panel
 * settle before measuring. `tearDown` clears the date override so later tests see real time.
 */
package yo.activity

import android.graphics.Bitmap
import app.gl.ShadowHeadlessGles
import app.time.DateTimeUtil
import app.weather3.DayTile
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication::class, qualifiers = "w360dp-h640dp-xxhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenDayTitleTest {
    @After
    fun tearDown() = DateTimeUtil.setOverrideDate(0)

    /**
     * On a 360 dp phone (1080 px at xxhdpi) with six forecast days, each day tile's
     * title lies within its tile: the panel shows the days that fit.
     */
    @Test
    fun eachDayTileHoldsItsTitle() = MainScreen().use { screen ->
        // The native graphics' first buffer copy, here on the main thread before the GL thread's.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocateDirect(4))
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 14, 10, 0))
        screen.loadModel()
        // Integer division drops the time of day, so 10:00 on that date becomes 00:00 UTC of the
        // same day.
        val day = DateTimeUtil.now() / 86400000L * 86400000L
        // 24 intervals of 6 hours cover six days from that midnight. Only the last interval
        // carries a finish, which closes the range at day plus six days.
        val intervals = (0 until 24).joinToString(",") {
            val finish = if (it == 23) ""","finish":"${DateTimeUtil.formatDateTime(day + 6 * 86400000L)}"""" else ""
            """{"start":"${DateTimeUtil.formatDateTime(day + it * 21600000L)}"$finish,"temperature":{"value":"20"},"sky":{"clouds":{"value":"overcast"}}}"""
        }
        // The location id is taken from the request built for the home id, so the stub answers the
        // request the app will make.
        screen.server.putWeather(YoModel.locationManager.createWeatherRequest(YoModel.locationManager.resolveHomeId(), "forecast").locationId, "forecast",
            """{"provider":{"id":"yrno"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"intervals":{"interval":[$intervals]}}""")
        screen.start()
        val panel = screen.win.glView.hud.forecastPanelController.getView()
        screen.waitFor { screen.onGl { screen.win.glModel.location.weather.forecast.findForecastDayCount() == 6 } }
        // After the count reaches six, two more seconds let the panel lay out its tiles.
        val settled = System.currentTimeMillis() + 2000
        screen.waitFor { System.currentTimeMillis() > settled }
        // x is the title's left edge minus its tile's, in global coordinates. A title is reported
        // if it starts left of the tile or ends past the tile's width.
        val over = screen.onGl {
            panel.children.filterIsInstance<DayTile>().map { it to it.titleLabel.localToGlobal(Point3(0f, 0f)).x - it.localToGlobal(Point3(0f, 0f)).x }
                .filter { (t, x) -> x < 0 || x + DisplayUtil.getWidthOf(t.titleLabel) > t.width }.map { (t, x) -> "'${t.titleLabel.text}' at $x, ${DisplayUtil.getWidthOf(t.titleLabel)} in ${t.width}" }
        }
        // Comparing with an empty list makes a failure print each offending title with its offset
        // and widths.
        assertEquals(listOf<String>(), over)
    }
}
