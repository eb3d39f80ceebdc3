/*
 * Checks the sunrise, sunset, civil twilight and moon events on known dates. The fourth
 * constructor argument names the event kind, and 1.0 is the hour offset. Results are read as local
 * hours in dRise and dSet, and as 0 milliseconds when an event does not happen.
 */
package astro.riseset

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class RiseSetCalculatorTest {
    private val london = GeoLocation(51.5074, -0.1278)

    /**
     * Noon UTC picks the date, so the calculator is given the middle of the day asked for.
     */
    private fun noon(date: String) = Instant.parse(date + "T12:00:00Z").toEpochMilli()

    @Test
    fun sunRiseAndSetInLocalHours() {
        // London on the 2024 summer solstice, BST (UTC+1): sunrise 04:43, sunset 21:21.
        val sun = RiseSetCalculator(london, noon("2024-06-21"), 1.0, "sunRiseSet")
        // 04:43 is 4 + 43/60 ≈ 4.717 hours; the 0.05-hour tolerance allows three minutes either
        // way.
        assertEquals(4 + 43 / 60.0, sun.dRise, 0.05)
        assertEquals(21 + 21 / 60.0, sun.dSet, 0.05)
        // Civil twilight starts before sunrise and ends after sunset.
        val civil = RiseSetCalculator(london, noon("2024-06-21"), 1.0, "civilianTwilight")
        assertTrue(civil.dRise < sun.dRise - 0.5 && civil.dSet > sun.dSet + 0.5)
    }

    @Test
    fun polarDayAndNightHaveNoEvents() {
        val tromso = GeoLocation(69.65, 18.96)
        for (date in listOf("2024-06-21", "2024-12-21")) {
            val calc = RiseSetCalculator(tromso, noon(date), 1.0, "sunRiseSet")
            // At 69.65° north the sun stays up at the June solstice and down at the December one,
            // so neither date has a rise or a set.
            assertEquals(0L, calc.riseMillis)
            assertEquals(0L, calc.setMillis)
        }
    }

    @Test
    fun moonRiseSetFollowsTheMoon() {
        // Full moon on 2024-06-22 01:08 UTC: the moon rises near sunset and has set before sunrise.
        val sun = RiseSetCalculator(london, noon("2024-06-21"), 1.0, "sunRiseSet")
        val moon = RiseSetCalculator(london, noon("2024-06-21"), 1.0, "moonRiseSet")
        assertTrue("moonrise ${moon.dRise}", abs(moon.dRise - sun.dSet) < 1.0)
        assertTrue("moonset ${moon.dSet}", moon.dSet < sun.dRise)
    }
}
