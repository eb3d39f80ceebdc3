/*
 * Global mutable flags and settings read across the app, plus helpers that log an assertion and
 * send it as an "mpassert" analytics event.
 */
package app.core2

object Config {
    @JvmField
    var debugMode: Boolean = false
    /** A build for TV only. */
    @JvmField
    var isTvBuild: Boolean = false
    /** Background work shows toasts as it runs. */
    @JvmField
    var debugToasts: Boolean = false
    @JvmField
    var logEnabled: Boolean = false
    @JvmField
    var crashReportingEnabled: Boolean = false
    @JvmField
    var scaleFactor: Float = 1f
    @JvmField
    var adsEnabled: Boolean = false
    @JvmField
    var adUnitIndex: Int = -1
    @JvmField
    var sessionIndex: Int = -1
    @JvmField
    var placementIndex: Int = -1
    @JvmField
    var verboseEnabled: Boolean = false
    @JvmField
    var trackingEnabled: Boolean = false
    @JvmField
    var testMode: Boolean = false
    @JvmField
    var preloadEnabled: Boolean = false
    @JvmField
    var soundEnabled: Boolean = false
    @JvmField
    var vibrationEnabled: Boolean = false
    @JvmField
    var tagPrefix: String = "rs.ads"

    var timestamp: Long = 0

    @JvmStatic
    fun reportAssertWithLabel(action: String, label: String?) {
        logError("analyticsAssert(), action=$action, label...\n$label")
        val params = HashMap<String, String?>()
        params.put("action", action)
        // A null label is sent as an empty string, unlike the top-level reportAssert in Logger,
        // which leaves the label key out.
        params.put("label", label ?: "")
        // Dropped silently if Analytics has no service attached.
        Analytics.sendEvent("mpassert", params)
    }

    @JvmStatic
    fun reportAssert(action: String) {
        reportAssertWithLabel(action, null)
    }
}
