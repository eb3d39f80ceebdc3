/*
 * Logging and error-formatting helpers. writeLog sends text to Logcat and to CrashReporter one
 * line at a time with the tag prefixed. While LogBuffer.enabled is true, it also appends a
 * time-stamped copy to the in-memory buffer. logError goes only to Logcat and CrashReporter, and
 * reportAssert also sends an "assert" analytics event.
 */
package app.core2

import android.util.Log
import app.time.DateTimeUtil
import java.io.PrintWriter
import java.io.StringWriter

fun reportAssert(action: String, label: String? = null) {
    logError("analyticsAssert(), action=$action")
    val params = HashMap<String, String?>()
    params["action"] = action

    // When label is null, the key is left out rather than sent empty.
    if (label != null) {
        params["label"] = label
    }
    Analytics.sendEvent("assert", params)
}

fun formatThrowable(e: Throwable): String {
    return formatThrowableWithCauses(e, false)
}


/**
 * printStackTrace already includes the Caused by chain; with assignErrorForCause true, each
 * cause's own trace is also appended recursively after ", cause...".
 */
fun formatThrowableWithCauses(e: Throwable, assignErrorForCause: Boolean): String {
    val stringWriter = StringWriter()
    e.printStackTrace(PrintWriter(stringWriter))
    var message = stringWriter.toString()
    if (assignErrorForCause) {
        val cause = e.cause
        if (cause != null) {
            message += ", cause...\n${formatThrowableWithCauses(cause, assignErrorForCause)}"
        }
    }
    return message
}

fun logException(e: Throwable) {
    val message = formatThrowable(e)
    logError(message)
}

fun currentStackTrace(): String {
    // A fresh Exception captures the caller's stack, so the trace's top frame is this function.
    return formatThrowable(Exception())
}

fun logDebug(tag: String, text: String) {
    // Only logDebug checks Config.logEnabled; logInfo always writes.
    if (!Config.logEnabled) return
    writeLog(tag, text)
}

fun logInfo(text: String) {
    writeLog(tag = "YoPrint", text)
}

fun logError(text: String) {
    Log.e("YoPrint", " [SEVERE] $text")
    CrashReporter.log(text)
}

fun writeLog(tag: String, text: String) {
    Log.d(tag, text)
    if (text.contains("\n")) {
        var lines = text.split("\n")
        for (line in lines) {
            CrashReporter.log("$tag::$line")
        }
    } else {
        CrashReporter.log("$tag::$text")
    }
    if (LogBuffer.enabled) {
        // Past a million characters the buffer is emptied entirely, not trimmed.
        if (LogBuffer.buffer.length > 1000000) {
            LogBuffer.buffer = ""
        }
        val s = StringBuffer()
        // The local time in ms serves as both the time and, modulo 1000, the milliseconds suffix here.
        val localNow = DateTimeUtil.getTimezoneOffsetHours()
        s.append(DateTimeUtil.formatTime(localNow)).append(".").append(localNow % 1000).append(" ")
            .append(text).append("\n")
        LogBuffer.buffer += s
    }
}
