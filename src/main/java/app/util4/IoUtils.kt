package app.util4

import java.io.Closeable

/**
 * Closing helpers for streams and files.
 */
object IoUtils {
    /**
     * Closes the resource, if any, ignoring a failure to close.
     */
    @JvmStatic
    fun closeQuietly(c: Closeable?) {
        try {
            c?.close()
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun close(c: Closeable?) = closeQuietly(c)
}
