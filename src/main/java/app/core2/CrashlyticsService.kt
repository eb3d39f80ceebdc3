package app.core2

/**
 * Where CrashReporter sends its log lines, exceptions and keys; the platform factory makes it.
 */
interface CrashlyticsService {
    fun log(message: String)
    fun recordException(e: Throwable)
    fun setBoolean(key: String, value: Boolean)
    fun setFloat(key: String, value: Float)
    fun setInt(key: String, value: Int)
    fun setLong(key: String, value: Long)
    fun setString(key: String, value: String?)
}
