/*
 * Opens an InputStream for a Uri by choosing a source from its scheme. The instance method and the
 * companion's openInputStream both delegate to getInputStream. getInputStreamOrNull wraps it,
 * turning any failure into a logged null.
 */
package app.sharing

import android.content.Context
import android.net.Uri
import app.core2.CrashReporter
import app.core2.logDebug
import app.core2.logException
import app.network2.OkHttpUtil
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class UriInputStreamOpener(private val context: Context) {

    fun openInputStream2(uri: Uri): InputStream? {
        return InputStreamHelper.getInputStream(context, uri)
    }

    companion object InputStreamHelper {
        /**
         * Returns the companion object itself.
         */
        val helper: InputStreamHelper
            get() = this

        fun openInputStream(context: Context, uri: Uri): InputStream? = getInputStream(context, uri)


        fun getInputStream(context: Context, uri: Uri): InputStream? {
            // A Uri without a scheme is treated as a plain file path.
            if (uri.scheme == null) {
                logDebug("InputStreamHelper", "getInputStream: uri scheme null!!!")
                return FileInputStream(uri.path)
            }
            // file, http/https and content each return directly. Content resolver exceptions
            // become IOException, so callers deal with a single failure type.
            when (uri.scheme) {
                "file" -> return FileInputStream(uri.path)
                "http",
                "https" -> return OkHttpUtil.openStream(uri)
                "content" -> try {
                    return context.contentResolver.openInputStream(uri)
                } catch (e: SecurityException) {
                    logDebug("InputStreamHelper", "getInputStream: error opening stream: $e")
                    e.printStackTrace()
                    throw IOException(e)
                } catch (e: IllegalStateException) {
                    // An IllegalStateException from the resolver is recorded and rethrown as
                    // IOException.
                    CrashReporter.recordException(e)
                    throw IOException(e)
                } catch (e: IllegalArgumentException) {
                    throw IOException(e)
                }
            }

            // This is reached only for schemes not matched above, such as "ftp", and it always
            // throws.
            val uriString = "getInputStream: unsupported scheme ${uri.scheme}"
            logDebug("InputStreamHelper", uriString)
            throw IOException(uriString)
        }

        /**
         * Catches every Throwable, Errors included, and logs it before returning null.
         */
        fun getInputStreamOrNull(context: Context, uri: Uri): InputStream? {
            return try {
                getInputStream(context, uri)
            } catch (t: Throwable) {
                logException(t)
                return null
            }
        }
    }
}
