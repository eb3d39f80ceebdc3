/*
 * Checks how a ForecastWeatherRecord reads forecast JSON. Intervals are kept in order and linked
 * through next, each one ending where the next kept interval starts and the last one ending at its
 * own finish. A node that holds nothing known is dropped. The provider link and the update time
 * are also read. The second test reads only cache fields and checks that download times taken from
 * now leave a nowcasting record unexpired.
 */
package yo.lib.mp.model.weather.cache

import app.time.DateTimeUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForecastWeatherRecordTest {
    @Test
    fun intervalsAreChainedAndUnknownNodesSkipped() {
        // Three intervals; the 11:00 one holds only an unknown node.
        val json = Json.parseToJsonElement(
            """{"provider":{"id":"yrno"},"link":{"url":"http://provider.test/page"},
            "updateTime":{"value":"2026-12-13T10:00:00"},
            "intervals":{"finish":"2026-12-13T15:00:00","interval":[
              {"start":"2026-12-13T10:00:00","temperature":{"value":"5"},"sky":{"clouds":{"value":"overcast"},"precipitation":{"mode":"rain","amount":{"value":"0.3"}}}},
              {"start":"2026-12-13T11:00:00","unknown":"1"},
              {"start":"2026-12-13T12:00:00","temperature":{"value":"7"},"finish":"2026-12-13T15:00:00"}]}}"""
        ).jsonObject
        val record = ForecastWeatherRecord("gn:1", "forecast", "yrno")
        record.readForecastJson(json)

        val intervals = record.intervals
        // Only two intervals are kept, so the 11:00 node has been dropped.
        assertEquals(2, intervals.size)
        val first = intervals[0]
        val second = intervals[1]
        assertSame(second, first.next)
        // The first interval ends at 12:00, where the second starts, and not at 11:00 where the
        // dropped node began.
        assertEquals(second.start, first.end)
        assertEquals(DateTimeUtil.parseDateLocal("2026-12-13T15:00:00"), second.end)
        assertEquals(5f, first.weather.temperature.value)
        assertTrue(first.weather.sky.precipitation.isRain())
        // The precipitation amount of 0.3 is what rate reports.
        assertEquals(0.3f, first.weather.sky.precipitation.rate)
        assertEquals("http://provider.test/page", record.link?.url)
        assertEquals(DateTimeUtil.parseDateLocal("2026-12-13T10:00:00"), record.getUpdateTime())
        assertTrue(record.isWeatherLoaded)
    }

    @Test
    fun aCachedNowcastingRecordAnswersWhetherItIsExpired() {
        val now = DateTimeUtil.formatDateTime(DateTimeUtil.now())
        val json = Json.parseToJsonElement(
            """{"locationId":"gn:1","requestId":"nowcasting","successfulDownloadTime":"$now","downloadTime":"$now"}"""
        ).jsonObject
        val record = ForecastWeatherRecord("gn:1", "nowcasting", "foreca-nowcasting")
        record.readJson(json)
        assertFalse(record.isExpired)
    }
}
