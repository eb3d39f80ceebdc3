package http

import java.io.Closeable
import java.io.Reader
import okhttp3.ResponseBody

/**
 * The body of an HTTP response, read once.
 */
class HttpBody(private val body: ResponseBody) : Closeable {
    fun reader(): Reader = body.charStream()

    override fun close() = body.close()
}
