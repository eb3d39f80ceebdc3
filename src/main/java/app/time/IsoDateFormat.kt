/*
 * Converts between calendar fields and ISO-style text such as "1999-01-01" and
 * "1999-01-01T01:01:12Z". The format methods return null for a null calendar. The parse methods
 * fill and return the given calendar, throw on empty or non-matching input, and record the
 * rejected text with the crash reporter first.
 */
package app.time

import app.core2.CrashReporter
import app.core2.getEventLoop
import app.core2.newGmtCalendar
import java.util.Calendar

object IsoDateFormat {
  /**
   * 1999-01-01T01:01:12Z
   */
  private val dateTimePattern = Regex(
    "(\\d{4})-(\\d\\d?)-(\\d\\d?)(" +
      "T(\\d\\d?):(\\d\\d?)" + // HM
      "(:(\\d\\d?))?" + // s?
      ")?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?",
    option = RegexOption.IGNORE_CASE
  )

  /**
   * 1999-01-01
   */
  private val datePattern = Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)", option = RegexOption.IGNORE_CASE)

  @JvmStatic
  fun currentCalendar(): CalendarWrapper {
    val eventLoop = getEventLoop()
    return eventLoop?.calendar() ?: newGmtCalendar()
  }

  fun formatDate(calendar: CalendarWrapper?): String? {
    if (calendar == null) return null
    return calendar.get(Calendar.YEAR).toString() +
      '-' + TimeText.padTwoDigits(calendar.get(Calendar.MONTH) + 1) +
      '-' + TimeText.padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH))
  }

  fun formatDateTime(calendar: CalendarWrapper?): String? {
    if (calendar == null) return null
    return formatDate(calendar) +
      'T' + TimeText.padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) +
      ':' + TimeText.padTwoDigits(calendar.get(Calendar.MINUTE)) +
      ':' + TimeText.padTwoDigits(calendar.get(Calendar.SECOND))
  }

  fun parseDate(calendar: CalendarWrapper, input: String): CalendarWrapper {
    // Empty input fails this check with IllegalStateException rather than the
    // IllegalArgumentException used for text that does not match.
    check(!input.isEmpty())
    val result = datePattern.matchEntire(input)
    if (result == null) {
      CrashReporter.setString("input", input)
      throw IllegalArgumentException("unexpected input")
    }
    val groups = result.groupValues
    val year = groups[1].toInt()
    val month = groups[2].toInt() - 1
    val day = groups[3].toInt()
    // Clearing first drops any time-of-day fields from earlier use, so only the date is set.
    calendar.clear()
    calendar.set(Calendar.YEAR, year)
    calendar.set(Calendar.MONTH, month)
    calendar.set(Calendar.DAY_OF_MONTH, day)
    return calendar
  }

  /**
   * A custom pattern must number its groups like dateTimePattern for groups 1 to 8. Its offset
   * groups are never read, so its time is taken as zero offset.
   */
  fun parseDateTime(calendar: CalendarWrapper, input: String, pattern: Regex? = null): CalendarWrapper {
    check(!input.isEmpty())
    val regex = pattern ?: dateTimePattern
    val result = regex.matchEntire(input)
    if (result == null) {
      CrashReporter.setString("input", input)
      throw IllegalArgumentException("unexpected input")
    }
    val groups = result.groupValues
    val year = groups[1].toInt()
    val month = groups[2].toInt() - 1
    val day = groups[3].toInt()
    val hour = if (groups[5].isNotEmpty()) groups[5].toInt() else 0
    val minute = if (groups[6].isNotEmpty()) groups[6].toInt() else 0
    val second = if (groups[8].isNotEmpty()) groups[8].toInt() else 0
    var offsetMinutes = 0
    if (pattern == null && groups[11].isNotEmpty()) {
      val offsetMinute = if (groups[13].isNotEmpty()) groups[13].toInt() else 0
      // The sign of the hour applies to the minutes too: "+05:30" gives 330, "-05:30" gives -330,
      // and "-00:30" gives -30, because "-0" parses as 0 but still starts with "-".
      offsetMinutes = groups[11].toInt() * 60 + if (groups[11].startsWith("-")) -offsetMinute else offsetMinute
    }
    // The offset is taken from the minutes: 10:00+05:30 is passed as minute 0 - 330 = -330, with
    // the hour left at 10.
    calendar.setDateTime(year, month, day, hour, minute - offsetMinutes, second, 0)
    return calendar
  }
}
