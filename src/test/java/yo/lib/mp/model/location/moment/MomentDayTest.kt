/*
 * Checks the weekend flag and the season id that a moment model's day works out for an Oxford
 * location built from server JSON. Each test sets the application, builds a Location with its
 * LocationInfo, makes a MomentModel, gives its moment a local time and calls day.apply() before
 * reading the day's fields. The second test also pins the clock with DateTimeUtil.setOverrideDate
 * and loads a hand-built forecast into the location's weather through reflection, so the day can
 * read that forecast. It resets the override in finally, so the pinned clock stays inside that
 * test.
 */
package yo.lib.mp.model.location.moment

import app.core2.AppContext
import app.time.DateTimeUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.location.weather.ForecastWeather
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

@RunWith(RobolectricTestRunner::class)
class MomentDayTest {
    /** The landscape's weekend (its window lights, the horses' names) is Saturday and Sunday. */
    @Test
    fun theWeekendIsSaturdayAndSunday() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val location = Location(YoModel.locationManager, "test")
        // Zone offset "0" and no season map, since only the weekend flag is read here.
        location.info = LocationInfo(ServerLocationInfo(JsonHelper.parseObject("""{"id":"2640729","name":"Oxford","path":"Europe/UK","latitude":51.75,"longitude":-1.25,"e_time_zone":"0"}""")))
        // Friday 3 to Monday 6 April 2026.
        val weekend = (3..6).map {
            // Each day gets its own model, so nothing from the previous day's apply() is carried
            // into the next one.
            val model = MomentModel(location, "test")
            model.moment.setLocalTime(DateTimeUtil.makeDate(2026, 4, it, 12))
            // The fields are read only after apply(), which recomputes them for the local time
            // just set.
            model.day.apply()
            model.day.isWeekend
        }
        // Days 3 to 6 are Friday, Saturday, Sunday and Monday, so only the two middle entries are
        // true.
        assertEquals(listOf(false, true, true, false), weekend)
    }

    /**
     * A cold spring day whose forecast, read at 1 am, starts at 3 am with snow in the afternoon:
     * the snow later today makes the day winter.
     */
    @Test
    fun snowLaterTodayMakesAColdDayWinter() {
        AppContext.application = RuntimeEnvironment.getApplication()
        // "Now" becomes 1 am on 6 April, so the record's updateTime below, taken from
        // DateTimeUtil.now(), is 1 am too.
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2026, 4, 6, 1))
        try {
            val location = Location(YoModel.locationManager, "test")
            // 6 April falls after 03.21:spring in this map, so by date alone the day is spring;
            // only the forecast's snow can make it winter.
            location.info = LocationInfo(ServerLocationInfo(JsonHelper.parseObject("""{"id":"2640729","name":"Oxford","path":"Europe/UK","latitude":51.75,"longitude":-1.25,"e_time_zone":"0",""" +
                """"season_map":"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter"}""")))
            val first = DateTimeUtil.makeDate(2026, 4, 6, 3)
            // 28 hourly intervals, each at -3 degrees, where interval i starts at 3 am plus i
            // hours; i = 12 starts at 3 pm and carries the snow.
            val intervals = (0 until 28).joinToString(",") { i ->
                val start = DateTimeUtil.formatDateTime(first + i * 3600000L)
                val sky = if (i == 12) ""","sky":{"precipitation":{"mode":"snow"}}""" else ""
                // Only the last interval, i = 27, which starts at 6 am the next day, carries a
                // finish: 7 am, which is first plus 28 hours.
                val finish = if (i == 27) ""","finish":"${DateTimeUtil.formatDateTime(first + 28 * 3600000L)}"""" else ""
                """{"start":"$start","temperature":{"value":"-3"}$sky$finish}"""
            }
            val record = ForecastWeatherRecord("2640729", "forecast", "yrno")
            record.readForecastJson(Json.parseToJsonElement("""{"provider":{"id":"yrno"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},""" +
                """"intervals":{"finish":"${DateTimeUtil.formatDateTime(first + 28 * 3600000L)}","interval":[$intervals]}}""").jsonObject)
            val forecast = location.weather.forecast
            // Both methods are private, so they are reached by reflection, and the record is read
            // before the hour grid is built.
            ForecastWeather::class.java.getDeclaredMethod("readLongterm", WeatherCacheRecord::class.java).apply { isAccessible = true }.invoke(forecast, record)
            ForecastWeather::class.java.getDeclaredMethod("buildHourGrid").apply { isAccessible = true }.invoke(forecast)
            val model = MomentModel(location, "test")
            // Noon comes before the 3 pm snow, which is why the snow counts as later today.
            model.moment.setLocalTime(DateTimeUtil.makeDate(2026, 4, 6, 12))
            model.day.apply()
            assertEquals("winter", model.day.seasonId)
        } finally {
            // Runs even when an assertion fails, and passes 0 to drop the 1 am override.
            DateTimeUtil.setOverrideDate(0)
        }
    }
}
