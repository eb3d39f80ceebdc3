package yo.lib.mp.model.location.weather

import app.time.DateTimeUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemperaturePointRangeTest {
    /** Hourly points in a zone two hours east: the max two hours after the min moves to local time too. */
    @Test
    fun bothEndsMoveToLocalTime() {
        val range = TemperaturePointRange(null, null)
        range.expand(DateTimeUtil.makeDate(2026, 12, 13, 10), -3f)
        range.expand(DateTimeUtil.makeDate(2026, 12, 13, 11), 1f)
        range.expand(DateTimeUtil.makeDate(2026, 12, 13, 12), 5f)
        range.toLocalTime(2f)
        assertEquals(DateTimeUtil.formatDateTime(DateTimeUtil.makeDate(2026, 12, 13, 12)), DateTimeUtil.formatDateTime(range.min!!.time))
        assertEquals(DateTimeUtil.formatDateTime(DateTimeUtil.makeDate(2026, 12, 13, 14)), DateTimeUtil.formatDateTime(range.max!!.time))
    }
}
