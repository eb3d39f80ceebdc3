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
import text2.TextField
import ui.weather.WeatherIconView
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenTimeBarTest {
    @After
    fun tearDown() = DateTimeUtil.setOverrideDate(0)

    /**
     * With the stand-in's forecast (overcast at 20 °C all week), the main screen's
     * time bar shows the forecast's temperature (68° in the default US units) in its temperature
     * layer and the forecast's icon (overcast) in its weather layer, where every icon shown, the
     * live one at now too, has its weather's icon (none is -1).
     */
    @Test
    fun theTimeBarShowsTheForecastsTemperatureAndIcon() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 14, 10, 0))
        screen.loadModel()
        val day = DateTimeUtil.now() / 86400000L * 86400000L - 86400000L
        val intervals = (0 until 28).joinToString(",") {
            val finish = if (it == 27) ""","finish":"${DateTimeUtil.formatDateTime(day + 7 * 86400000L)}"""" else ""
            """{"start":"${DateTimeUtil.formatDateTime(day + it * 21600000L)}"$finish,"temperature":{"value":"20"},"sky":{"clouds":{"value":"overcast"}}}"""
        }
        screen.server.putWeather(YoModel.locationManager.createWeatherRequest(YoModel.locationManager.resolveHomeId(), "forecast").locationId, "forecast",
            """{"provider":{"id":"yrno"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"intervals":{"interval":[$intervals]}}""")
        screen.start()
        screen.onGl { screen.win.glModel.location.weather.forecast.findForecastDayCount().takeIf { it > 0 } }
        val settled = System.currentTimeMillis() + 2000
        screen.waitFor { System.currentTimeMillis() > settled }
        val bar = screen.win.glView.hud.timeBarController.getView().getTrack()
        val shown = screen.onGl {
            bar.getTemperatureLayer().children.filter { it.isVisible }.map { (it as TextField).text } to
                bar.children.filterIsInstance<WeatherLayer>().flatMap { it.children }.filter { it.isVisible }.map { (it as WeatherIconView).iconType }
        }
        assertTrue("temperatures and icons on the bar: $shown", "68°" in shown.first && 8 in shown.second && -1 !in shown.second)
    }
}
