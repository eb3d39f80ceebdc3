/*
 * Checks two inspector rules by their outputs alone. One is the angle that PressurePanel gives the
 * pressure arrow for a trend value. The other is whether WaterPart produces text for the
 * precipitation row.
 */
package inspector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.weather.MomentWeather

@RunWith(RobolectricTestRunner::class)
class InspectorRulesTest {
    @Test
    fun pressureArrowTiltsWithTheTrend() {
        // Worked values: a trend of 0.8 tilts the arrow to -160, -0.3 tilts it to -65, 0.2 leaves
        // it at -90, and a NaN trend gives a NaN angle.
        assertEquals(-160f, PressurePanel.getArrowAngle(0.8f))
        assertEquals(-65f, PressurePanel.getArrowAngle(-0.3f))
        assertEquals(-90f, PressurePanel.getArrowAngle(0.2f))
        assertTrue(PressurePanel.getArrowAngle(Float.NaN).isNaN())
    }

    @Test
    fun waterRowHidesWithoutAChanceOfPrecipitation() {
        val weather = MomentWeather()
        weather.have = true
        weather.sky.precipitation.mode = "rain"
        // Rain mode alone, without a probability, gives no text; once the probability is 0.4 the
        // text ends in " 40%"; with have false the row gives no text, even though the probability
        // is still set.
        assertNull(WaterPart.text(weather))
        weather.sky.precipitation.probability = 0.4f
        assertTrue(WaterPart.text(weather)!!.endsWith(" 40%"))
        weather.have = false
        assertNull(WaterPart.text(weather))
    }
}
