/*
 * Forwards crash logs, exceptions and custom keys to an attached CrashlyticsService. It also keeps
 * its own copy of the custom keys as strings, so that each recorded exception dumps them to the
 * error log. The copy is only touched in tasks posted to the worker thread, while service calls
 * run on the caller's thread. Before attach, service calls are skipped, but the copy and logging
 * still happen.
 */
package app.core2

class CrashReporter {

    companion object {
        private var crashlytics: CrashlyticsService? = null
        private val customValues: HashMap<String, String?> = HashMap()

        @JvmStatic
        fun attach(crashlytics: CrashlyticsService) {
            this.crashlytics = crashlytics
        }

        @JvmStatic
        fun log(s: String) {
            crashlytics?.log(s)
        }

        /**
         * report, logException and reportException all forward to recordException.
         */
        @JvmStatic
        fun report(e: Throwable) = recordException(e)

        @JvmStatic
        fun logException(e: Throwable) = recordException(e)

        @JvmStatic
        fun reportException(e: Throwable) = recordException(e)

        @JvmStatic
        fun recordException(e: Throwable) {
            crashlytics?.recordException(e)
            // The dump runs later on the worker thread, so it shows the updates posted before it
            // and may print after the exception line below.
            getWorkerThread().post {
                for ((key, value) in customValues) {
                    logError("$key=$value")
                }
            }
            logError("[MpCrashlytics.Exception] ${e.message}\n${e.stackTraceToString()}")
        }

        @JvmStatic
        fun setBoolean(key: String, value: Boolean) {
            getWorkerThread().post {
                customValues.put(key, value.toString())
            }
            crashlytics?.setBoolean(key, value)
        }

        fun setFloat(key: String, value: Float) {
            getWorkerThread().post {
                customValues.put(key, value.toString())
            }
            crashlytics?.setFloat(key, value)
        }

        @JvmStatic
        fun setInt(key: String, value: Int) {
            getWorkerThread().post {
                customValues.put(key, value.toString())
            }
            crashlytics?.setInt(key, value)
        }

        @JvmStatic
        fun setLong(key: String, value: Long) {
            getWorkerThread().post {
                customValues.put(key, value.toString())
            }
            crashlytics?.setLong(key, value)
        }

        @JvmStatic
        fun setString(key: String, s: String?) {
            getWorkerThread().post {
                // A null string is stored as null and shows as "null" in the dump.
                customValues.put(key, s)
            }
            crashlytics?.setString(key, s)
        }
    }
}
