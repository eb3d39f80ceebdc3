/*
 * Tests MomentHolder's static helpers. It maps hours of one date to day parts with getDayPeriod,
 * and reads precipitation kinds from a MomentWeather with getPrecipitationType as its fields are
 * changed.
 */
package app.notification.rain

import app.time.DateTimeUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.weather.MomentWeather

/** The umbrella reminder's parts of the day and its kind of precipitation. */
@RunWith(RobolectricTestRunner::class)
class MomentHolderTest {
    @Test
    fun dayPartsAndPrecipitationKinds() {
        val day = DateTimeUtil.makeDate(2026, 11, 14)
        // Adds whole hours, at 3,600,000 ms each, to the date's start time.
        fun part(hour: Int) = MomentHolder.getDayPeriod(day + hour * 3_600_000L)
        // Only hours 4, 5, 12, 17 and 22 are checked, so the exact boundaries between these points
        // are not fixed here.
        assertEquals(MomentHolder.DAYPART_NIGHT, part(4))
        assertEquals(MomentHolder.DAYPART_MORNING, part(5))
        assertEquals(MomentHolder.DAYPART_DAY, part(12))
        assertEquals(MomentHolder.DAYPART_EVENING, part(17))
        assertEquals(MomentHolder.DAYPART_NIGHT, part(22))

        val weather = MomentWeather()
        // A new MomentWeather gives -1. Rain gives 1 and hail gives 2.
        assertEquals(-1, MomentHolder.getPrecipitationType(weather))
        weather.sky.precipitation.mode = "rain"
        assertEquals(1, MomentHolder.getPrecipitationType(weather))
        weather.sky.precipitation.mode = "hail"
        assertEquals(2, MomentHolder.getPrecipitationType(weather))
        // A thunderstorm wins over rain or hail.
        weather.sky.thunderstorm.setHave(true)
        assertEquals(3, MomentHolder.getPrecipitationType(weather))
    }
}
