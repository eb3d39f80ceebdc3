package app.network2

import android.net.Uri
import app.download.TaskBuilder
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object OkHttpUtil {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TaskBuilder.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(TaskBuilder.READ_TIMEOUT, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Opens the body of a GET request on uri; the caller closes the stream. A failed request
     * throws IOException.
     */
    @JvmStatic
    fun openStream(uri: Uri): InputStream {
        val response = client.newCall(Request.Builder().url(uri.toString()).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code} for $uri")
        }
        return response.body!!.byteStream()
    }
}
