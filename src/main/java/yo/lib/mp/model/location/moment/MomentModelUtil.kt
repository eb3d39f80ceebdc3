/*
 * Builds localized, title-prefixed text for a moment model's day: its length, its sunrise and its
 * sunset. All three read the day's rise/set times and throw when those are null. When a needed
 * time is empty or zero, the value becomes the localized "Absent" text in lowercase.
 */
package yo.lib.mp.model.location.moment

import app.time.DateTimeUtil
import app.time.TimeText
import app.time.ViewItem
import i18n.Strings

object MomentModelUtil {
    @JvmStatic
    fun formatDayLength(momentModel: MomentModel): String {
        val title = Strings.get("Day Length")
        val sunRiseSetTime = momentModel.day.sunRiseSetTime
        // Throws IllegalStateException if the day has no rise/set times, so callers must have them
        // loaded first.
        checkNotNull(sunRiseSetTime)
        val riseTime = sunRiseSetTime.riseMillis
        val setTime = sunRiseSetTime.setMillis
        val value: String? = if (DateTimeUtil.isEmpty(riseTime) || DateTimeUtil.isEmpty(setTime)) {
            Strings.get("Absent").lowercase()
        } else {
            // Minutes since midnight; the difference wraps when sunset falls on the next day
            val rise = (DateTimeUtil.getHourOfDay(riseTime) * 60).toFloat() + DateTimeUtil.getMinuteOfHour(riseTime)
            val set = (DateTimeUtil.getHourOfDay(setTime) * 60).toFloat() + DateTimeUtil.getMinuteOfHour(setTime)
            // Example: rise 06:30 is 390 and set 01:15 is 75, so (75 + 1440 - 390) % 1440 = 1125
            // minutes, which is 18.75 hours.
            TimeText.formatDuration(((set + 24 * 60 - rise) % (24 * 60)) / 60)
        }
        return "$title $value"
    }

    /**
     * Formats sunrise time
     */
    @JvmStatic
    fun formatSunrise(momentModel: MomentModel): String {
        val value: String = (momentModel.day.sunRiseSetTime ?: throw IllegalStateException("Required value was null.")).riseMillis.takeIf {
            // A zero timestamp counts as no sunrise and falls through to the "Absent" text.
            it != 0L
        }?.let {
            ViewItem.getContext().format(it, false, true)
        } ?: Strings.get("Absent").lowercase()
        return Strings.get("Sunrise") + " " + value
    }

    /**
     * Formats sunset time
     */
    @JvmStatic
    fun formatSunset(momentModel: MomentModel): String {
        // Works like formatSunrise but reads setMillis, so a zero sunset also gives "Absent".
        val value: String = (momentModel.day.sunRiseSetTime ?: throw IllegalStateException("Required value was null.")).setMillis.takeIf {
            it != 0L
        }?.let {
            ViewItem.getContext().format(it, false, true)
        } ?: Strings.get("Absent").lowercase()
        return Strings.get("Sunset") + " " + value
    }
}
