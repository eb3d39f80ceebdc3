package valrefen

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.app.R

/** The warming/cooling notification's texts, icons and colour from a found leap. */
@RunWith(RobolectricTestRunner::class)
class TomorrowNotificationBuilderTest {
    private fun build(today: Float, tomorrow: Float): NotificationData {
        val builder = TomorrowNotificationBuilder()
        // As the controller builds it: tomorrow's time and temperature, then today's.
        builder.weather = DayForecast(1_000_000L, tomorrow, 1_000_000L - 86_400_000L, today)
        builder.unitSuffix = "Home"
        return builder.build()
    }

    @Test
    fun coolingBelowZeroIsColdAndWarmingToHeatIsWarm() {
        val cooling = build(3f, -2f)
        assertEquals("Cooling expected tomorrow", cooling.topText)
        assertEquals(R.drawable.ic_tem_fall, cooling.tomorrowIcon)
        assertEquals(R.drawable.ic_tem_fall_notification, cooling.topIcon)
        assertEquals(Color.parseColor("#54a0c7"), cooling.color)

        val warming = build(22f, 26f)
        assertEquals("Warming expected tomorrow", warming.topText)
        assertEquals(R.drawable.ic_tem_rise_notification, warming.topIcon)
        assertEquals(Color.parseColor("#e88f5f"), warming.color)
        assert(warming.bottomText.endsWith(" Home"))

        // A mild change keeps the neutral colour.
        assertEquals(Color.parseColor("#8b9faf"), build(5f, 1f).color)
    }
}
