package app.core2

import app.time.CalendarWrapper
import d4.d0_2
import d4.g1_2
import d4.h0_2
import d4.w0_2
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

private  val sharedInstance: d0_2 = w0_2.a()
actual fun newGmtCalendar(): CalendarWrapper {
    // GMT with English locale, so field values and names don't vary with device zone or language.
    val androidCalendar = GregorianCalendar (TimeZone.getTimeZone("GMT"), Locale.ENGLISH)
    return CalendarWrapper(androidCalendar)
}

actual fun newEnglishCalendar(): CalendarWrapper {
    // Device default time zone, but English locale for month and day names.
    val androidCalendar = GregorianCalendar (Locale.ENGLISH)
    return CalendarWrapper(androidCalendar)
}

actual fun formatCount(value: Long): String {
    val countScale = CountScale.fromValue(value)
    return countScale.format(value)
}

actual fun getEventLoop(): ThreadController {
    return ThreadManager.getEventLoop()
}

actual fun currentThreadId(): Long {
    return Thread.currentThread().id
}

actual fun currentThreadName(): String {
    return Thread.currentThread().toString()
}

actual fun nowMillis(): Long {
    return System.currentTimeMillis()
}

/**
 * Locale.US keeps the decimal point a dot whatever the device locale, e.g. "%.1f" of 2.5 gives
 * "2.5".
 */
actual fun formatNumber(number: Double, format: String): String {
    return String.format(Locale.US, format, number)
}

/**
 * The scheduler is a shared instance; every call returns the same object.
 */
actual fun getTaskScheduler(): h0_2 {
    return g1_2.c
}

/**
 * Always true on this platform.
 */
actual fun isAvailable(): Boolean {
    return true
}

actual fun getWorkerThread(): ThreadController {
    return ThreadManager.getWorkerThread()
}
