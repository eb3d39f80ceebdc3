/*
 * Runs one file download as a WorkManager job. buildWorkRequest packs the URL and target directory
 * into the input data and requires a connected network. When WorkManager calls startWork,
 * startDownload reads those two keys, creates a CachedFileLoadTask, keeps it in downloadTask and
 * completes the future from the task's finish callback. onStopped reaches the same task through
 * that field and cancels it on the main thread, which makes the completion a cancelled future.
 */
package rs.lib.android.system

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.core2.AppContext
import app.core2.logInfo
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.TimeUnit
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.FileLocation
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import androidx.work.BackoffPolicy
import androidx.work.NetworkType
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest

// The future returned by startWork() completes when the download task finishes or is cancelled

class FileDownloadWorker(context: Context, params: WorkerParameters): ListenableWorker(context, params) {
    /**
     * Set by startDownload and read by cancelDownload; it is null until startWork has run.
     */
    private var downloadTask: CachedFileLoadTask? = null

    companion object {
        private fun cancelDownload(worker: FileDownloadWorker) {
            val task = worker.downloadTask
            // Nothing is done when no task was started or when the task is no longer running.
            if (task != null && task.isRunning) {
                task.cancel()
            }
        }

        private fun startDownload(worker: FileDownloadWorker, completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any {
            val data = worker.inputData
            val url = data.getString("url")
            // The exception escapes the resolver, so the future returned by startWork fails
            // instead of completing with a Result.
            if (url == null) throw IllegalArgumentException("URL is null")
            logInfo("FileDownloadWorker.startWork(), future, url=$url")
            val dirPath = data.getString("dirPath")
            if (dirPath == null) throw IllegalArgumentException("DIR_PATH is null")
            val destDir = FileLocation(dirPath)
            val task = CachedFileLoadTask(url, destDir)
            worker.downloadTask = task
            task.onFinishCallback = object : Task2.OnFinishCallback {
                override fun onFinish(e: TaskEvent) {
                    // Cancellation is checked before the error, so a cancelled task yields a
                    // cancelled future even if it also holds an error.
                    if (task.isCancelled) {
                        completer.setCancelled()
                        return
                    }
                    if (task.error != null) {
                        completer.set(ListenableWorker.Result.failure())
                    } else {
                        completer.set(ListenableWorker.Result.success())
                    }
                }
            }
            task.start()
            // CallbackToFutureAdapter uses this value only as a label in the future's description.
            return "File download"
        }

        fun buildWorkRequest(url: String, dir: File): OneTimeWorkRequest.Builder {
            // The keys "url" and "dirPath" must match the ones read back in startDownload.
            val data = Data.Builder().putString("url", url).putString("dirPath", dir.absolutePath).build()
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            val builder = OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
            builder.setConstraints(constraints)
                    .setInputData(data)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
            return builder
        }
    }

    override fun onStopped() {
        logInfo("FileDownloadWorker.onStopped(), future, url=" + inputData.getString("url"))
        // Cancelling is posted to the main handler rather than done on the thread that calls
        // onStopped.
        AppContext.mainHandler.post { cancelDownload(this) }
    }

    override fun startWork(): ListenableFuture<Result> {
        logInfo("FileDownloadWorker.startWork(), url=" + inputData.getString("url"))
        val future = CallbackToFutureAdapter.getFuture<Result> { startDownload(this, it)  }
        return future
    }

}
