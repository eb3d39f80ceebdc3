package app.core2

/**
 * Where Analytics sends its events and properties; the platform factory makes it.
 */
interface AnalyticsService {
    fun logEvent(name: String, params: Map<String, String?>?)
    fun setProperty(key: String, value: String)
}
