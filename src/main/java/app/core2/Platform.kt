/*
 * Top-level platform helpers: English-locale calendar factories, count formatting through
 * CountScale, thread controllers from ThreadManager, details of the current thread, wall-clock
 * time, US-locale number formatting and the global coroutine scope.
 */
package app.core2

import app.time.CalendarWrapper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

private  val sharedInstance: CoroutineDispatcher = Dispatchers.Default
fun newGmtCalendar(): CalendarWrapper {
    // The English locale keeps the calendar independent of the device locale, and GMT has no
    // daylight-saving shifts.
    val androidCalendar = GregorianCalendar (TimeZone.getTimeZone("GMT"), Locale.ENGLISH)
    return CalendarWrapper(androidCalendar)
}

fun newEnglishCalendar(): CalendarWrapper {
    // Uses the device's default time zone.
    val androidCalendar = GregorianCalendar (Locale.ENGLISH)
    return CalendarWrapper(androidCalendar)
}

/**
 * 1500 picks THOUSANDS and formats as 1.5k, with the decimal separator taken from the default
 * locale; 999 gives "999".
 */
fun formatCount(value: Long): String {
    val countScale = CountScale.fromValue(value)
    return countScale.format(value)
}

/**
 * The calling thread's event loop (the GL thread's controller on the GL thread), else the main one.
 */
fun getEventLoop(): ThreadController {
    return ThreadManager.getCurrentController() ?: ThreadManager.getEventLoop()
}

fun currentThreadId(): Long {
    return Thread.currentThread().id
}

fun currentThreadName(): String {
    // Thread.toString gives name, priority and group, not just the name.
    return Thread.currentThread().toString()
}

fun nowMillis(): Long {
    return System.currentTimeMillis()
}

fun formatNumber(number: Double, format: String): String {
    // Locale.US fixes a dot as the decimal point whatever the device locale.
    return String.format(Locale.US, format, number)
}

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun getTaskScheduler(): CoroutineScope {
    return GlobalScope
}

fun isAvailable(): Boolean {
    return true
}

fun getWorkerThread(): ThreadController {
    return ThreadManager.getWorkerThread()
}
