/*
 * Fetches one text body over HTTP, with the caller's headers. load checks the server lock, builds
 * the request and enqueues it on the shared client. The callbacks run on OkHttp's threads and post
 * each outcome to workerThread. There the cancel check decides whether the task finishes with text
 * or an error. The companion's client is built once and is also used by the file download task, so
 * both share its timeouts and connections.
 */
package app.download

import app.core2.workerThread
import i18n.Strings
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rs.lib.mp.RsError

/**
 * Fetches the text at url with a GET request; its errors are those of AndroidPostTextTask.
 */
class AndroidTextTask(url: String) : TextTask(url) {
  private var currentCall: Call? = null

  init {
    threadController = workerThread
  }

  private fun load() {
    workerThread.verifyThread()
    if (FeatureFlags.isInternetLocked()) {
      errorFinish(RsError("internetAccessLocked", "Update error").apply { internalMessage = "InternetAccessLocked" })
      return
    }
    val request =
      try {
        // Each entry of headers is added with addHeader, which keeps any earlier header of the
        // same name.
        Request.Builder().url(url).apply { for (header in headers) addHeader(header.key, header.value) }.build()
      } catch (e: IllegalArgumentException) {
        errorFinish(RsError(e, e.message))
        return
      }
    val call = httpClient.newCall(request)
    currentCall = call
    call.enqueue(
      object : okhttp3.Callback {
        override fun onResponse(call: Call, response: Response) {
          response.use {
            // A non-2xx status fails with the server's status message, after a cancel check made
            // here because errorFinish is posted directly.
            if (!response.isSuccessful) {
              val error = RsError("loadError", Strings.localized("Update error"), response.message)
              workerThread.post { if (!isCancelled) errorFinish(error) }
              return
            }
            val text =
              try {
                // Reads the whole body into memory, decoded by the response's charset, UTF-8 when
                // none is given; a missing body gives null.
                response.body?.string()
              } catch (e: IOException) {
                workerThread.post { onRequestFailed(e) }
                return
              }
            workerThread.post { onTextReceived(text) }
          }
        }

        override fun onFailure(call: Call, e: IOException) {
          workerThread.post { onRequestFailed(e) }
        }
      },
    )
  }

  /**
   * A cancelled task gets no error; otherwise the connectivity check tells "noConnection" from
   * "loadError".
   */
  private fun onRequestFailed(e: IOException) {
    if (isCancelled) return
    // Kept so a caller can see the IOException behind the error.
    exception = e
    if (!NetworkMonitor.isConnected()) {
      errorFinish(RsError("noConnection", Strings.localized("No connection"), e.message))
      return
    }
    errorFinish(RsError("loadError", Strings.localized("Update error"), e.message))
  }

  private fun onTextReceived(text: String?) {
    if (isCancelled) return
    // text may be null; the task completes either way.
    this.text = text
    done()
  }

  override fun doCancel() {
    currentCall?.cancel()
  }

  /**
   * A retry sends a new request; manual is not used.
   */
  override fun doRetry(manual: Boolean) {
    load()
  }

  override fun doStart() {
    load()
  }

  companion object {
    /**
     * Built on first use. Limits are 15 s to connect, 30 s for each read or write, and 60 s for
     * the whole call.
     */
    internal val httpClient: OkHttpClient by lazy {
      OkHttpClient.Builder()
        .connectTimeout(TaskBuilder.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
        .callTimeout(TaskBuilder.CALL_TIMEOUT, TimeUnit.MILLISECONDS)
        .readTimeout(TaskBuilder.READ_TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(TaskBuilder.WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
        .build()
    }
  }
}
