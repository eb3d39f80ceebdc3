/*
 * Routes analytics events and properties to one AnalyticsService held in a static field set by
 * attach. Until attach runs, sendEvent, logEvent and putProperty drop their input without error.
 */
package app.core2

class Analytics {

    companion object {
        private var service: AnalyticsService? = null

        @JvmStatic
        fun attach(analyticsService: AnalyticsService) {
            service = analyticsService
        }

        @JvmStatic
        fun sendEvent(name: String, params: Map<String, String?>?) {
            val s = service ?: return
            s.logEvent(name, params)
        }

        @JvmStatic
        fun logEvent(name: String, params: Map<String, String?>?) = sendEvent(name, params)

        @JvmStatic
        fun putProperty(key: String, value: String) {
            val s = service ?: return
            s.setProperty(key, value)
        }
    }
}
