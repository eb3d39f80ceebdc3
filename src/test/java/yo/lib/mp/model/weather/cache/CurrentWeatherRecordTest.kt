/*
 * Checks that a CurrentWeatherRecord turns server weather JSON into its weather fields and update
 * time. It also checks that toJson() followed by readJson() carries those fields and the location
 * id into a second record. Its last test shows how isExpired follows the time of the last
 * successful download.
 */
package yo.lib.mp.model.weather.cache

import app.time.DateTimeUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurrentWeatherRecordTest {
    /**
     * Server JSON shared by the tests: -3.5 degrees, wind 6 from 270, light snow, partly cloudy
     * and unlimited visibility.
     */
    private val serverWeather = Json.parseToJsonElement(
        """{"provider":{"id":"metar"},"updateTime":{"value":"2026-12-13T10:00:00"},
        "temperature":{"value":"-3.5"},"humidity":{"value":"0.8"},
        "wind":{"speed":{"value":"6"},"direction":{"value":"270"}},
        "sky":{"clouds":{"value":"partlyCloudy"},"precipitation":{"mode":"snow","intensity":"light"}},
        "visibility":{"value":"unlimited"}}"""
    ).jsonObject

    @Test
    fun serverWeatherIsReadAndSurvivesTheCacheFile() {
        val record = CurrentWeatherRecord("gn:1", "current", "metar")
        record.readWeatherJson(serverWeather)
        val weather = record.weather
        assertTrue(weather.have)
        assertEquals("metar", weather.providerId)
        assertEquals(-3.5f, weather.temperature.value)
        assertEquals(270f, weather.wind.direction.value)
        assertTrue(weather.sky.precipitation.isSnow())
        assertTrue(weather.visibility.raw.isUnlimited)
        assertEquals(DateTimeUtil.parseDateLocal("2026-12-13T10:00:00"), record.getUpdateTime())

        // Built with "gn:0", so the "gn:1" asserted below can only come from the JSON that was
        // read back.
        val copy = CurrentWeatherRecord("gn:0", "current", "metar")
        copy.readJson(record.toJson())
        assertEquals("gn:1", copy.locationId)
        assertEquals(-3.5f, copy.weather.temperature.value)
        assertEquals(6f, copy.weather.wind.speed.value)
        assertEquals("partlyCloudy", copy.weather.sky.clouds.value)
        assertEquals(record.getUpdateTime(), copy.getUpdateTime())
    }

    @Test
    fun currentWeatherExpiresAfterAnHour() {
        val record = CurrentWeatherRecord("gn:1", "current", "metar")
        // A record with no successful download yet counts as expired.
        assertTrue(record.isExpired)
        // 59 minutes old is fresh and 61 minutes old is expired, which puts the limit between the
        // two, at about an hour.
        record.setSuccessfulDownloadTime(DateTimeUtil.now() - 59 * 60 * 1000L)
        assertFalse(record.isExpired)
        record.setSuccessfulDownloadTime(DateTimeUtil.now() - 61 * 60 * 1000L)
        assertTrue(record.isExpired)
    }
}
