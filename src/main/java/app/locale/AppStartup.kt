package app.locale

import i18n.Strings
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Calendar names and dates in the app's language. Day names run from Sunday, as
 * DateTimeUtil.getDayOfWeek counts (1 = Sunday); month names from January (getMonth 0). Local times
 * are ms read as GMT, like the rest of DateTimeUtil.
 */
object AppStartup {
    private fun locale(): Locale = Locale.forLanguageTag((Strings.getLocale() ?: "en").replace('_', '-'))

    private fun symbols(): DateFormatSymbols = DateFormatSymbols.getInstance(locale())

    val monthNames: Array<String>
        get() = symbols().months.copyOfRange(0, 12)

    val dayNames: Array<String>
        get() = longDayNames()

    fun monthNames(): Array<String> = monthNames

    fun longDayNames(): Array<String> = symbols().weekdays.copyOfRange(1, 8)

    fun shortDayNames(): Array<String> = symbols().shortWeekdays.copyOfRange(1, 8)

    fun getWeekDayNames(): Array<String> = shortDayNames()

    /** A local date in the given language's short form, e.g. "Tue 14" in English. */
    fun formatShortDate(time: Long, language: String): String = format("EEE d", time, Locale.forLanguageTag(language))

    /** A local date in full, e.g. "Tuesday, December 14" in English. */
    @JvmStatic
    fun formatDate(time: Long): String = format("EEEE, MMMM d", time, locale())

    @JvmStatic
    fun formatDate(time: Long, pattern: String): String = format(pattern, time, locale())

    private fun format(pattern: String, time: Long, locale: Locale): String {
        val format = SimpleDateFormat(pattern, locale)
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format.format(Date(time))
    }
}
