/*
 * Gates log output behind process-wide switches: each entry point returns early unless enabled is
 * set, runs StringFormatter.format3 only when arguments are passed, and hands the text either to
 * writeLog or, for info and error, to logError with a "tag: " prefix.
 */
package app.logging

import app.core2.logError
import app.core2.writeLog
import app.util2.StringFormatter

object DebugLog {
    @JvmField
    var enabled: Boolean = false
    @JvmField
    var verbose: Boolean = false

    @JvmStatic
    fun debug(tag: String, message: String, vararg args: Any?) {
        if (!enabled) return
        val text = if (args.isNotEmpty()) {
            StringFormatter.format3(message, *args)
        } else {
            message
        }

        writeLog(tag, text)
    }

    @JvmStatic
    fun verboseLog(tag: String, message: String, vararg args: Any?) {
        if (!enabled) return
        // Verbose output needs both flags, so setting verbose alone prints nothing.
        if (!verbose) return
        val text = if (args.isNotEmpty()) {
            StringFormatter.format3(message, *args)
        } else {
            message
        }

        writeLog(tag, text)
    }

    @JvmStatic
    fun error(tag: String, message: String, vararg args: Any?) = info(tag, message, *args)

    fun info(tag: String, message: String, vararg args: Any?) {
        if (!enabled) return
        val text = if (args.isNotEmpty()) {
            StringFormatter.format3(message, *args)
        } else {
            message
        }
        logError("$tag: $text")
    }
}
