/*
 * Records each download request and throws when one URL gets too many automatic requests within a
 * minute. recordRequest must run on a thread known to ThreadManager. It announces the request on
 * requestEvents, prunes the shared recentRequests list from the front, counts the non-manual
 * entries for the same URL and only then appends the new record. Records are appended in call
 * order, so the oldest sit at the front.
 */
package app.download

import app.core2.CrashReporter
import app.core2.formatThrowable
import app.time.DateTimeUtil
import app.util2.TextUtils2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadManager

object DownloadRateLimiter {
  private val recentRequests = ArrayList<RequestRecord>()

  @JvmStatic
  var requestEvents = EventSignal<RequestRecord>()

  @JvmStatic
  fun recordRequest(
    inUrl: String,
    e: Exception?,
    s: String?,
    manual: Boolean,
  ) {
    val t = ThreadManager.instance.getCurrent()
    checkNotNull(t).verifyThread()
    // URLs are compared after TextUtils2.removeNoCacheParam, so requests that differ only in that
    // parameter count together.
    val url = TextUtils2.removeNoCacheParam(inUrl)
    var request = RequestRecord(url)
    val now = DateTimeUtil.now()
    request.timestamp = now
    request.manual = manual
    request.tag = s
    request.error = e

    // Listeners see every request, including one that is about to be rejected below.
    requestEvents.dispatch(request)

    val windowMs = 60_000L // 1 minute window
    val maxRequestsPerWindow = 10 // max requests per window per url
    var i = 0
    while (i < 1000) {
      if (recentRequests.size == 0) {
        break
      }
      // remove old requests
      val firstRequest = recentRequests[0]
      val elapsed = now - firstRequest.timestamp
      // A negative elapsed means the record is stamped in the future, as after a clock change, and
      // it is dropped as well; pruning stops at the first record still inside the window.
      if (elapsed > windowMs || elapsed < 0) {
        recentRequests.removeAt(0)
      } else {
        break
      }
      i++
    }
    // Reaching the cap is reported but is not fatal, and counting continues over the remaining
    // records.
    if (i == 1000) {
      CrashReporter.recordException(IllegalStateException("Too many iterations"))
    }

    // count non-manual requests to the same url in the current window
    if (!manual) {
      var count = 0
      for (j in 0..<recentRequests.size) {
        val r = recentRequests[j]
        if (r.manual) {
          // manual requests are not limited
          continue
        }
        if (r.url == request.url) {
          count++
        }
      }
      // The new request is not yet in the list, so it is rejected when more than ten earlier
      // automatic requests for its URL are in the window: the eleventh request passes and the
      // twelfth throws. A rejected request is not recorded.
      if (count > maxRequestsPerWindow) {
        val msg = "more than $maxRequestsPerWindow requests per minute"
        CrashReporter.setString("url", request.url)
        CrashReporter.setString(
          "stack",
          request.error?.let { formatThrowable(it) }
        )
        throw IllegalStateException(msg)
      }
    }
    recentRequests.add(request)
  }

  class RequestRecord(
    val url: String,
  ) : Event("download") {
    /**
     * Set from DateTimeUtil.now() and compared against the one-minute window.
     */
    var timestamp = 0L
    var manual = false
    var error: Exception? = null
    var tag: String? = null
  }
}
