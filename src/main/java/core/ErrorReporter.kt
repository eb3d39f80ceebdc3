/*
 * Passes any thrown exception on to the app's crash reporter.
 */
package core

import app.core2.CrashReporter

object ErrorReporter {
    @JvmStatic
    fun logException(e: Throwable) {
        CrashReporter.recordException(e)
    }
}
