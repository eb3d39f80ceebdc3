/*
 * Each logging call ends in an app.core2 function: untagged info in logInfo, tagged info in
 * writeLog, debug in logDebug, errors in logError and exceptions in logException. Warnings take
 * the info path with a "[WARNING] " prefix, and debugOutput and warningsEnabled switch debug and
 * warning output off. The short aliases at the end only forward to these methods, and the other
 * flags carry no logic here.
 */
package log

import app.core2.logDebug as coreLogDebug
import app.core2.logError as coreLogError
import app.core2.logException as coreLogException
import app.core2.logInfo as coreLogInfo
import app.core2.writeLog
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * The app's static logger. Messages go to app.core2 logging (logcat and the crash log); the
 * format variants use String.format when arguments are given.
 */
object Logger {
    @JvmField
    var enabled = true
    @JvmField
    var debug = false
    @JvmField
    var debugEnabled = false
    @JvmField
    var isDebugEnabled = false
    @JvmField
    var timingEnabled = false
    /**
     * Divides the time that animations measure themselves (1 runs them at their own speed).
     */
    @JvmField
    var timeDivisor = 1f
    @JvmField
    var verbose = false
    @JvmField
    var debugOutput = true
    @JvmField
    var crashOutput = true
    @JvmField
    var warningsEnabled = true
    @JvmField
    var pauseOverride = false
    @JvmField
    var preserveEglContext = false

    /**
     * getEvents returns this list itself, not a copy, so callers add and remove listeners on it
     * directly.
     */
    private val events = ArrayList<EventListener<Event>>()

    @JvmStatic
    fun getEvents(): MutableList<EventListener<Event>> = events

    /**
     * A null message becomes "null". Without arguments the text is kept as is, so a literal % is
     * harmless. With arguments it must be a valid format for them, or String.format throws; for
     * example ("%d tiles", 3) gives "3 tiles", formatted in the default locale.
     */
    private fun text(message: String?, args: Array<out Any?>): String {
        val s = message ?: "null"
        return if (args.isEmpty()) s else String.format(s, *args)
    }

    @JvmStatic
    fun log(message: String?) = coreLogInfo(message ?: "null")

    @JvmStatic
    fun log(tag: String, message: String?, vararg args: Any?) = writeLog(tag, text(message, args))

    @JvmStatic
    fun info(message: String?) = log(message)

    @JvmStatic
    fun info(tag: String, message: String?, vararg args: Any?) = log(tag, message, *args)

    @JvmStatic
    fun debug(message: String?) {
        // Untagged debug output always goes under the tag YoPrint.
        if (debugOutput) coreLogDebug("YoPrint", message ?: "null")
    }

    @JvmStatic
    fun debug(tag: String, message: String?, vararg args: Any?) {
        if (debugOutput) coreLogDebug(tag, text(message, args))
    }

    @JvmStatic
    fun warn(message: String?) {
        // The string template turns a null message into "[WARNING] null", and the warning is
        // written through the info path, not at a level of its own.
        if (warningsEnabled) log("[WARNING] $message")
    }

    @JvmStatic
    fun warn(tag: String, message: String?, vararg args: Any?) {
        if (warningsEnabled) log(tag, "[WARNING] " + text(message, args))
    }

    @JvmStatic
    fun error(message: String?) = coreLogError(message ?: "null")

    /**
     * The tag is folded into the text: error("Net", "code %d", 404) logs "Net::code 404".
     */
    @JvmStatic
    fun error(tag: String, message: String?, vararg args: Any?) = coreLogError("$tag::" + text(message, args))

    @JvmStatic
    fun error(message: String?, e: Throwable?) {
        // The message is written even when e is null, and the exception, if any, follows it.
        error(message)
        if (e != null) coreLogException(e)
    }

    @JvmStatic
    fun error(e: Throwable) = coreLogException(e)

    @JvmStatic
    fun logException(e: Throwable) = coreLogException(e)

    /**
     * Creating the exception captures the current call stack, which is then written as an
     * exception log.
     */
    @JvmStatic
    fun dumpStack() = coreLogException(Exception("stack"))

    // Other names that callers use for the same operations.
    @JvmStatic fun i(tag: String, message: String?, vararg args: Any?) = log(tag, message, *args)
    @JvmStatic fun d(tag: String, message: String?, vararg args: Any?) = debug(tag, message, *args)
    @JvmStatic fun w(tag: String, message: String?, vararg args: Any?) = warn(tag, message, *args)
    @JvmStatic fun e(tag: String, message: String?, vararg args: Any?) = error(tag, message, *args)
    @JvmStatic fun warning(message: String?) = warn(message)
    @JvmStatic fun logWarning(message: String?) = warn(message)
    @JvmStatic fun severe(message: String?) = error(message)
    @JvmStatic fun logError(message: String?) = error(message)
    @JvmStatic fun trace(message: String?) = debug(message)
    @JvmStatic fun logEvent(message: String?) = log(message)
    @JvmStatic fun logInfo(message: String?) = log(message)
    /**
     * Passes no arguments, so the message is never treated as a format string.
     */
    @JvmStatic fun logInfo(tag: String, message: String?) = log(tag, message)
    @JvmStatic fun logTagged(tag: String, message: String?) = log(tag, message)
    @JvmStatic fun logDebug(tag: String, message: String?) = debug(tag, message)
    /**
     * These format variants reach text() with their arguments, so each format must match them.
     */
    @JvmStatic fun infoFormat(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)
    @JvmStatic fun infof(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)
    @JvmStatic fun infoFormatted(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)
    @JvmStatic fun logf(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)
    @JvmStatic fun logFormat(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)
    @JvmStatic fun logFormatted(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)
    @JvmStatic fun logTime(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)
    @JvmStatic fun debugFormat(tag: String, format: String, vararg args: Any?) = debug(tag, format, *args)
}
