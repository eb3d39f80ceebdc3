/*
 * Runs one HTTP download on AndroidTextTask's shared client. doStart and doRetry both call load,
 * which checks the server lock, builds the request and enqueues it. OkHttp calls back on its own
 * threads, so each outcome is posted to workerThread. There, onRequestFailed and onFileReceived
 * drop a result that arrives after cancelling; otherwise they finish with an error or set
 * resultFile and call done.
 */
package app.download

import app.core2.workerThread
import i18n.Strings
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import rs.lib.mp.RsError
import rs.lib.mp.file.FileLocation
import rs.lib.mp.file.PathUtils

/**
 * Downloads url into the directory destinationPath, under the file name of the url. The body is
 * written to a temporary file first, so a broken download leaves no partial file behind.
 */
class AndroidFileDownloadTask(url: String, destinationPath: String) : FileDownloadTask(url, destinationPath) {
  /**
   * The request in flight, kept so doCancel can cancel it; each load replaces it.
   */
  private var currentCall: Call? = null

  init {
    threadController = workerThread
  }

  private fun load() {
    // load must run on the worker thread, where the task's state is changed.
    workerThread.verifyThread()
    // While servers are locked, fails at once without sending a request.
    if (FeatureFlags.isInternetLocked()) {
      errorFinish(RsError("internetAccessLocked", "Update error").apply { internalMessage = "InternetAccessLocked" })
      return
    }
    val request =
      try {
        // The builder throws IllegalArgumentException for a URL that is not http or https or
        // cannot be parsed; that becomes the task's error.
        Request.Builder().url(url).build()
      } catch (e: IllegalArgumentException) {
        errorFinish(RsError(e, e.message))
        return
      }
    // If the url's file name is a.zip, the target is destinationPath/a.zip; a url with no file
    // name fails checkNotNull.
    val file = File(destinationPath, checkNotNull(PathUtils.getFileNameFromPath(url)))
    val call = AndroidTextTask.httpClient.newCall(request)
    currentCall = call
    call.enqueue(
      object : okhttp3.Callback {
        override fun onResponse(call: Call, response: Response) {
          // use closes the response on every way out of the block, early returns included.
          response.use {
            if (!response.isSuccessful) {
              val error = RsError("loadError", Strings.localized("Update error"), response.message)
              workerThread.post { errorFinish(error) }
              return
            }
            try {
              file.parentFile?.mkdirs()
              // The body is written to a.zip.tmp beside the target, and only a full copy is
              // renamed.
              val tmp = File(file.path + ".tmp")
              tmp.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
              // renameTo returns false rather than throwing, so this shares the IOException path.
              if (!tmp.renameTo(file)) throw IOException("rename failed, file=$file")
            } catch (e: IOException) {
              workerThread.post { onRequestFailed(e) }
              return
            }
            workerThread.post { onFileReceived(FileLocation(file.path)) }
          }
        }

        override fun onFailure(call: Call, e: IOException) {
          workerThread.post { onRequestFailed(e) }
        }
      },
    )
  }

  private fun onRequestFailed(e: IOException) {
    // A cancelled call also ends in onFailure; a cancelled task gets no error.
    if (isCancelled) return
    if (!NetworkMonitor.isConnected()) {
      errorFinish(RsError("noConnection", Strings.localized("No connection"), e.message))
      return
    }
    errorFinish(RsError("loadError", Strings.localized("Update error"), e.message))
  }

  private fun onFileReceived(file: FileLocation) {
    if (isCancelled) return
    resultFile = file
    done()
  }

  override fun doCancel() {
    currentCall?.cancel()
  }

  /**
   * Each retry sends a new request; restart is not used.
   */
  override fun doRetry(restart: Boolean) {
    load()
  }

  override fun doStart() {
    load()
  }
}
