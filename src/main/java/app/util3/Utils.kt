package app.util3

import app.core2.Config
import app.core2.logException
import log.Logger
import java.io.InputStream

/**
 * Static checks used across the app: a failed check throws IllegalStateException with the given
 * message in a debug build (Config.debugMode), else it is logged and the caller handles the failed
 * case; a failed assert is only logged.
 */
object Utils {
    @JvmStatic
    fun equalsNullSafe(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun containsString(values: Array<out String?>?, value: String?): Boolean = values != null && value in values

    @JvmStatic
    fun failIfFalse(condition: Boolean, message: String?) {
        if (condition) return
        if (Config.debugMode) throw IllegalStateException(message)
        logException(IllegalStateException(message))
    }

    @JvmStatic
    fun failIfTrue(condition: Boolean, message: String?) = failIfFalse(!condition, message)

    @JvmStatic
    fun failIfNull(value: Any?, message: String?) = failIfFalse(value != null, message)

    @JvmStatic
    fun failIfNotNull(value: Any?, message: String?) = failIfFalse(value == null, message)

    /**
     * Logs the message as an error when value is null, without throwing: the caller handles the
     * null itself.
     */
    @JvmStatic
    fun assertNotNull(value: Any?, message: String?) {
        if (value == null) Logger.error(message)
    }

    /**
     * Rethrows in debug mode; otherwise the error is only printed.
     */
    @JvmStatic
    fun rethrowDebug(e: Throwable) {
        if (Config.debugMode) throw e
        e.printStackTrace()
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; null gives null.
     */
    @JvmStatic
    fun readStreamAsString(stream: InputStream?): String? = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
}
