/*
 * Sends errors to CrashReporter; report logs "message: details" and then records an
 * IllegalStateException that carries only the message.
 */
package analytics

import app.core2.CrashReporter

/**
 * Sends caught errors to the crash reporter.
 */
object ErrorLog {
    @JvmStatic
    fun exception(e: Throwable) {
        CrashReporter.recordException(e)
    }

    @JvmStatic
    fun report(message: String, details: String?) {
        CrashReporter.log("$message: $details")
        CrashReporter.recordException(IllegalStateException(message))
    }
}
