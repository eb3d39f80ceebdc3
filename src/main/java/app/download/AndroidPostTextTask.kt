/*
 * Sends a text body as a JSON POST with OkHttp and stores the reply in the task's response.
 * doStart and doRetry run load on workerThread, and load enqueues the call. OkHttp's callbacks
 * post each outcome back to workerThread, where onTextReceived or onRequestFailed finishes the
 * task unless it has been cancelled. A network interceptor replaces each response body with a
 * ProgressResponseBody, so reading the body reports progress to the task as bytes arrive.
 * currentCall keeps the last enqueued call so doCancel can stop it.
 */
package app.download

import app.core2.Config
import app.core2.CrashReporter
import app.core2.logInfo
import app.core2.workerThread
import i18n.Strings
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import okio.Source
import rs.lib.mp.RsError

class AndroidPostTextTask(
  url: String,
  text: String,
) : TextPostTask(url, text) {
  /**
   * Built once in init with the TaskBuilder timeouts, in milliseconds, and reused for every load
   * of this task, including retries.
   */
  private val httpClient: OkHttpClient
  /**
   * Null until the first load and replaced on each retry, so doCancel only reaches the most recent
   * call.
   */
  private var currentCall: Call? = null

  init {
    // Ties the task's lifecycle calls to workerThread, which is the thread load checks for and the
    // thread the callbacks post back to.
    threadController = workerThread
    val loggingInterceptor = HttpLoggingInterceptor()
    // Full bodies are logged only when Config.logEnabled is set; otherwise the interceptor logs
    // nothing.
    loggingInterceptor.setLevel(
      if (Config.logEnabled) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    )

    httpClient = OkHttpClient.Builder()
      .connectTimeout(TaskBuilder.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
      .callTimeout(TaskBuilder.CALL_TIMEOUT, TimeUnit.MILLISECONDS)
      .readTimeout(TaskBuilder.READ_TIMEOUT, TimeUnit.MILLISECONDS)
      .writeTimeout(TaskBuilder.WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
      .addInterceptor(loggingInterceptor)
      .addNetworkInterceptor { chain ->
        interceptWithProgress(chain)
      }
      .build()
  }

  private fun interceptWithProgress(chain: Interceptor.Chain): Response {
    val response = chain.proceed(chain.request())
    // Throws if the response has no body, because the wrapper needs a body to forward reads to.
    val body = checkNotNull(response.body)

    // Keeps the status and headers and replaces only the body, so reading it in onResponse drives
    // host.progress.
    val requestInterceptor =
      response.newBuilder()
        .body(ProgressResponseBody(this, body))
        .build()

    return requestInterceptor
  }

  private fun onRequestFailed(e: IOException) {
    // A cancelled call also fails with an IOException, and this check keeps a cancellation from
    // becoming an error.
    if (isCancelled) {
      return
    }

    // Connectivity is checked when the failure happens. With no active network the error is
    // noConnection; otherwise every failure, timeouts included, becomes loadError.
    if (!NetworkMonitor.isConnected()) {
      errorFinish(RsError("noConnection", Strings.localized("No connection"), e.message))
      return
    }

    errorFinish(RsError("loadError", Strings.localized("Update error"), e.message))
  }

  private fun onTextReceived(text: String?) {
    if (isCancelled) {
      return
    }

    // Can be null when the response had no body.
    this.response = text
    done()
  }

  private fun load(manual: Boolean) {
    workerThread.verifyThread()

    // Checked before any request is built, so no connection is opened while locked; the error
    // carries a fixed internal message rather than an exception.
    if (FeatureFlags.isInternetLocked()) {
      errorFinish(
        RsError("internetAccessLocked", "Update error").apply { internalMessage = "InternetAccessLocked" }
      )
      return
    }

    var requestBody =
      RequestBody.create("application/json".toMediaTypeOrNull(), text)

    // Request.Builder.url throws IllegalArgumentException for a malformed URL, which is recorded
    // along with the URL and fails the task.
    val request =
      try {
        Request.Builder()
          .url(url)
          .apply {
            // Each entry of headers becomes one request header.
            for (header in headers) {
              addHeader(header.key, header.value)
            }
          }
          .post(requestBody)
          .build()
      } catch (e: IllegalArgumentException) {
        CrashReporter.setString("url", url)
        CrashReporter.recordException(e)
        val error = RsError(e, e.message)
        errorFinish(error)
        return
      }

    val call = httpClient.newCall(request)
    // Stored before enqueue so that a cancel arriving right after load can reach the call.
    currentCall = call
    call.enqueue(
      object : okhttp3.Callback {
        // OkHttp invokes these callbacks on its own threads, so every result is handed to
        // workerThread before any task state is touched.
        override fun onResponse(call: Call, response: Response) {
          // use closes the response on every path, including the early returns below.
          response.use {
            // A non-2xx status fails as loadError with the HTTP status message, and the body is
            // never read.
            if (!response.isSuccessful) {
              val error = RsError("loadError", Strings.localized("Update error"), response.message)
              workerThread.post { errorFinish(error) }
              return
            }
            val text =
              try {
                // Reading the body drains it through ProgressResponseBody, so progress is reported
                // here; a read error takes the same path as a transport failure.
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

  override fun doCancel() {
    workerThread.verifyThread()

    // Cancelling makes OkHttp report onFailure; onRequestFailed and onTextReceived drop their
    // results once isCancelled is true.
    currentCall?.cancel()
  }

  override fun doRetry(manual: Boolean) {
    logInfo("AndroidPostTextTask.doRetry(), url=${url}")
    // A retry passes its own manual flag, while doStart uses the task's manual field.
    load(manual)
  }

  override fun doStart() {
    load(manual)
  }

  private class ProgressResponseBody(
    private val host: AndroidPostTextTask,
    private val responseBody: ResponseBody,
  ) : ResponseBody() {
    /**
     * Lazy, so the source is wrapped and buffered only once, and every call to source() returns
     * that same buffer.
     */
    private val bufferedSource: BufferedSource by lazy { wrapSource(responseBody.source()).buffer() }

    override fun contentLength(): Long {
      return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
      return responseBody.contentType()
    }

    override fun source(): BufferedSource {
      return bufferedSource
    }

    // reports the bytes read so far to the host task
    private fun wrapSource(source: Source): Source {
      return object : ForwardingSource(source) {
        /**
         * Running total for this body, kept as an Int.
         */
        private var bytesRead = 0

        override fun read(
          sink: Buffer,
          byteCount: Long,
        ): Long {
          val bytesRead = super.read(sink, byteCount)
          // read returns -1 at the end of the stream; that value is not added, but progress is
          // still reported once more.
          if (bytesRead != -1L) {
            this.bytesRead += bytesRead.toInt()
          }
          // contentLength is -1 when the length is unknown, so total can be -1. Example: a
          // 1000-byte body read as 600 bytes, then 400, then end reports (600, 1000), (1000,
          // 1000), (1000, 1000).
          val total = responseBody.contentLength().toInt()
          host.progress(this.bytesRead, total)
          return bytesRead
        }
      }
    }
  }
}
