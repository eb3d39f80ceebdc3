package app.report

import java.util.Locale
import java.util.TimeZone

/**
 * The locale and time zone lines of the device report.
 */
object ReportSection {
    @JvmStatic
    fun text(): String = "Locale: " + Locale.getDefault() + "\n" + "Time zone: " + TimeZone.getDefault().id + "\n"
}
