/*
 * Queues one network-constrained job per resolved location id, then downloads server location info
 * for that id once the app model has loaded. The job carries the id and a clientItem in its input
 * data. The download task's finish listener forwards to onTaskFinished, which waits for the host's
 * work to end and then resolves the completer as cancelled, retry or success. onStopped cancels
 * the stored task on workerThread.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core.AppHost
import app.core2.workerThread
import app.core2.Callback2 as ViewItem
import com.google.common.util.concurrent.ListenableFuture
import log.Logger
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * Downloads location info for a resolved location id.
 */
class DownloadLocationInfoWorker(appContext: Context, private val params: WorkerParameters) :
    ListenableWorker(appContext, params) {
    companion object Scheduler {
        @JvmStatic
        fun enqueue(resolvedId: String, clientItem: String) {
            Logger.log("download(), resolvedId=$resolvedId")
            val workManager = WorkManager.getInstance(AppHost.app.context)
            val missedBurstData = Data.Builder()
                .putString("resolvedId", resolvedId)
                .putString("clientItem", clientItem)
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val work = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                .setInputData(missedBurstData)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    5000,
                    TimeUnit.MILLISECONDS
                )
                .setConstraints(constraints)
                .build()
            // KEEP ignores a new enqueue for an id that already has a pending or running job, so
            // the earlier input data wins.
            workManager.enqueueUniqueWork(
                resolvedId,  // one job per location id at a time
                ExistingWorkPolicy.KEEP,
                work
            )
        }
    }

    /**
     * Kept so onStopped can cancel the download. It is set in onHostReady and cleared after a
     * stop.
     */
    var task: Task2? = null
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    /**
     * The completer is stored before the model load starts, and the download begins from the
     * startModelLoad callback.
     */
    override fun startWork(): ListenableFuture<Result> {
        val worker = this
        return CallbackToFutureAdapter.getFuture { completer ->
            Logger.log("DownloadGeoLocationInfoWorker.startWork()")
            worker.completer = completer
            AppHost.app.startModelLoad(object : ViewItem {
                override fun run() {
                    worker.onHostReady()
                }
            })
        }
    }

    /**
     * Same order as before: cancelled first, then an error leads to retry with a 5000 ms
     * exponential backoff, and success otherwise.
     */
    private fun onTaskFinished(task: Task2) {
        Logger.log("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        AppHost.app.runWhenWorkFinished {
            Logger.log("DownloadLocationInfoWorker, Host.onWorkFinished()")
            if (task.isCancelled) {
                completer.setCancelled()
                return@runWhenWorkFinished
            }
            val exception = task.error
            if (exception != null) {
                completer.set(Result.retry())
                return@runWhenWorkFinished
            }
            Logger.log("DownloadLocationInfoWorker, finish, success")
            completer.set(Result.success())
        }
    }

    /**
     * There is no isStopped check here. A missing resolvedId or clientItem throws an
     * IllegalStateException before any request is built.
     */
    fun onHostReady() {
        val modelInput = params.inputData
        val resolvedId = checkNotNull(modelInput.getString("resolvedId"))
        val clientItem = modelInput.getString("clientItem") ?: throw IllegalStateException("clientItem missing")
        val request = ServerLocationInfoRequest(resolvedId)
        request.isBackground = AppHost.app.startupTasks.isBackground
        // The clientItem gets a suffix, so "abc" is sent as "abc_w".
        request.clientItem = clientItem + "_w"
        val task = LocationInfoDownloadTask(request)
        this.task = task
        task.name = task.name + ", from DownloadLocationInfoWorker"
        task.onFinishSignal.addListener(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                Logger.log("DownloadLocationInfoWorker.onFinish(), request=" + task.request)
                if (task.error != null) {
                    Logger.log("error=" + task.error)
                }
                // Removing the listener keeps this handler to one finish event.
                task.onFinishSignal.removeListener(this)
                // A cancelled task returns here without calling onTaskFinished, so the completer
                // is not set on this path.
                if (task.isCancelled) {
                    return
                }
                onTaskFinished(task)
            }
        })
        Logger.log("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=" + task.request)
        task.start()
    }

    override fun onStopped() {
        Logger.log("DownloadLocationInfoWorker.onStopped()")
        // Cancels only a running task, clearing the field in either case, on workerThread.
        workerThread.post {
            task?.let {
                if (it.isRunning) {
                    it.cancel()
                }
                task = null
            }
        }
    }
}
