package yo.activity

import app.core.AppHost
import app.core2.getWorkerThread
import app.gl.ShadowHeadlessGles
import app.texture.AssetHub
import app.time.DateTimeUtil
import app.weather3.DayTile
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite
import text2.TextField
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * The README's start command (not a test: surefire runs it only when named by -Dtest). It starts
 * the program as a device does, HostApplication and then the launcher's MainActivity, with the
 * weather and landscape servers pointed at the stand-ins and the weather server fed from
 * places.json beside this class: the place (-Dplace=home, the default, or -Dplace=second) with
 * its current weather and a forecast of one object a day from today. The place is the user's
 * home. The GL thread is driven as in MainActivityTest; once the place's weather is on the
 * screen and the main looper has run a while more, it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenLauncher {
    @Test
    fun start() = MainScreen().use { screen ->
        val placeName = System.getProperty("place", "home")
        val place = JSONObject(javaClass.getResource("places.json")!!.readText()).getJSONObject(placeName)
        val location = place.getJSONObject("location")
        val id = "gn:" + location.getString("id")
        screen.server.putLocation(id, location.getString("name"), location.toString(), location.getDouble("latitude"), location.getDouble("longitude"))
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        screen.waitFor { loaded }
        // The user picked the place as home before.
        var timeZone = Float.NaN
        getWorkerThread().post {
            val task = LocationInfoDownloadTask(ServerLocationInfoRequest(id).also { it.clientItem = "start" })
            task.onFinishSignal.addOnceFunction {
                YoModel.locationManager.selectHomeLocation(task.info!!)
                YoModel.locationManager.apply()
                timeZone = task.info!!.timeZone
            }
            task.start()
        }
        screen.waitFor { !timeZone.isNaN() }
        val now = DateTimeUtil.now()
        val updated = """"updateTime":{"value":"${DateTimeUtil.formatDateTime(now)}"}"""
        val current = place.getJSONObject("current").toString()
        screen.server.putWeather(YoModel.locationManager.createWeatherRequest(id, "current").locationId, "current", "{$updated,${current.substring(1)}")
        // Each forecast day is four 6-hour intervals from the place's midnight.
        val days = place.getJSONArray("forecast")
        val start = DateTimeUtil.toUtc(DateTimeUtil.floorToDay(DateTimeUtil.nowAtOffset(timeZone)), timeZone)
        val intervals = (0 until days.length() * 4).joinToString(",") {
            val finish = if (it == days.length() * 4 - 1) ""","finish":"${DateTimeUtil.formatDateTime(start + (it + 1) * 21600000L)}"""" else ""
            """{"start":"${DateTimeUtil.formatDateTime(start + it * 21600000L)}"$finish,${days.getJSONObject(it / 4).toString().substring(1)}"""
        }
        screen.server.putWeather(YoModel.locationManager.createWeatherRequest(id, "forecast").locationId, "forecast",
            """{"provider":{"id":"yrno"},$updated,"intervals":{"interval":[$intervals]}}""")

        screen.start()
        screen.onGl { screen.win.glModel.location.weather.forecast.findForecastDayCount().takeIf { it > 0 } }
        val end = System.currentTimeMillis() + 3000
        screen.waitFor { System.currentTimeMillis() > end }
        println(screen.onGl { describe(screen, placeName) })
    }

    /** What the main screen shows, read on the GL thread from the window's model and its HUD. */
    private fun describe(screen: MainScreen, placeName: String): String {
        val model = screen.win.glModel
        val texts = ArrayList<String>()
        val tiles = LinkedHashMap<DayTile, MutableList<String>>()
        val buttons = ArrayList<String>()
        // A button is told by its label, else its icon's region in the UI atlas, else its class.
        val atlas = AssetHub.instance.uiAtlas
        val regions = atlas.listNamesWithPrefix("")
        fun button(b: Button2) = b.label?.text?.takeIf { it.isNotEmpty() }
            ?: (b.icon as? TextureSprite)?.let { icon -> regions.firstOrNull { atlas.getFrame(it) === icon.textureOrThrow.frame } }
            ?: b.javaClass.simpleName
        fun collect(d: DisplayObject, tile: DayTile?) {
            if (!d.isVisible) return
            if (d is TextField) (tile?.let { tiles.getOrPut(it) { ArrayList() } } ?: texts).add(d.text.replace('\n', ' '))
            if (d is Button2 && tile == null) buttons.add(button(d))
            if (d is DisplayObjectContainer && d !is TextField) d.children.forEach { collect(it, d as? DayTile ?: tile) }
        }
        collect(screen.win.glView.hud, null)
        return """
            |Main screen (place "$placeName")
            |  location:    ${model.location.info?.formatTitle()}
            |  temperature: ${model.momentModel.weather.temperature.value} °C
            |  forecast:    ${model.location.weather.forecast.findForecastDayCount()} days
            |  day tiles:   ${tiles.values.joinToString(" | ") { it.joinToString(" ") }}
            |  HUD texts:   ${texts.joinToString(" | ")}
            |  HUD buttons: ${buttons.joinToString(", ")}
            """.trimMargin()
    }
}
