/*
 * A WorkManager worker that picks a random landscape from the server and queues downloads of its
 * files. startWork builds one CompositeTask, waits for the model to load, then asks the server for
 * a random id. An id that matches the current or a history landscape triggers up to three further
 * server requests, after which the first history entry is used. The chosen short id drives the
 * manifest download, the manifest parse and the enqueuing of separate file-download work requests.
 * The composite's outcome decides whether the worker reports cancelled, retry or success, and
 * onStopped cancels it on the worker thread.
 */
package yo.lib.mp.model.landscape

import android.content.Context
import android.net.Uri
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core2.AppContext
import app.core2.Config
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logInfo
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.util.concurrent.TimeUnit
import rs.lib.android.system.FileDownloadWorker
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.FileLocation
import rs.lib.mp.file.TaskQueue
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    /**
     * Created fresh in each startWork, and every later step adds its task here, so its finish
     * decides the worker result; lateinit, so onStopped has to check isInitialized first.
     */
    private lateinit var compositeTask: CompositeTask
    /**
     * Set in onLandscapeShortIdKnown before the manifest download starts; later steps read it
     * through checkNotNull, so they must not run before that point.
     */
    private var landscapeShortId: String? = null
    /**
     * Reset to 0 in startWork and raised after each duplicate re-request, which caps re-requests
     * at three per run.
     */
    private var randomizeVistaLandscapeAttemptCount = 0

    /**
     * Builds one WorkManager request that downloads a single named file of the current landscape
     * into that landscape's cache path.
     */
    private fun createLandsapeFileDownloadRequest(fileName: String): OneTimeWorkRequest {
        val shortId = checkNotNull(landscapeShortId)
        val localFile = File(LandscapeServer.resolveCachePath(shortId))
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, fileName)
        val builder = FileDownloadWorker.buildWorkRequest(url, localFile)
        builder.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
        if (Config.logEnabled) {
            // The second call replaces the one-hour backoff, so with logging enabled failed
            // downloads retry after 10 seconds.
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        }
        // The cast holds because FileDownloadWorker.buildWorkRequest is used to build a one-time
        // request here.
        return builder.build() as OneTimeWorkRequest
    }

    /**
     * Loads the landscape.ywlj manifest into the landscape's cache path; on failure the callback
     * stops, so no landscape files are requested.
     */
    private fun downloadManifest(shortId: String) {
        val manifestUrl = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val cachedFile = FileLocation(LandscapeServer.resolveCachePath(shortId))
        val downloadTask = CachedFileLoadTask(manifestUrl, cachedFile)
        downloadTask.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(e: TaskEvent) {
                if (!downloadTask.isSuccess) {
                    return
                }
                onManifestDownloadDone(checkNotNull(downloadTask.resultFile))
            }
        }
        compositeTask.add(downloadTask)
    }

    private fun onLandscapeShortIdKnown(landscapeShortId: String) {
        logInfo("random-landscape onLandscapeShortIdKnown(), shortId=" + landscapeShortId)
        TaskQueue.addToQueue(compositeTask)
        // The id is stored before downloadManifest because the manifest callbacks and the file
        // requests read it.
        this.landscapeShortId = landscapeShortId
        downloadManifest(landscapeShortId)
    }

    private fun onManifestDownloadDone(manifestFile: FileLocation) {
        // The base URL is a file Uri of the manifest's parent directory, so the manifest is parsed
        // from the cache directory.
        val baseUrl = Uri.fromFile(manifestFile.nativeFile.parentFile).toString()
        val task = LandscapeManifestDiskLoadTask(baseUrl)
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(e: Event) {
                if (!task.isSuccess) {
                    logInfo("onManifestLoadDone(), error=" + task.error + ", isCancelled=" + task.isCancelled)
                    return
                }
                onManifestLoadDone(checkNotNull(task.result))
            }
        })
        compositeTask.add(task)
    }

    /**
     * Reports the next landscape to the controller before its files arrive, then enqueues photo
     * and mask always, plus the depth and parallax maps only when the default view declares them,
     * giving 2 to 4 requests that beginWith runs as one parallel first step; these requests are
     * not part of compositeTask, so this worker can succeed before they finish.
     */
    private fun onManifestLoadDone(manifest: LandscapeManifest) {
        val controller = YoModel.landscapeManager.randomController
        val shortId = checkNotNull(landscapeShortId)
        controller.onNextReady(LandscapeServer.resolveFenneRenUrl(shortId))
        val list = ArrayList<OneTimeWorkRequest>()
        list.add(createLandsapeFileDownloadRequest("photo.jpg"))
        list.add(createLandsapeFileDownloadRequest("mask.png"))
        val view = manifest.defaultView
        if (view.depthInfo != null) {
            list.add(createLandsapeFileDownloadRequest("depth_map.jpg"))
        }
        if (view.parallaxInfo != null) {
            list.add(createLandsapeFileDownloadRequest("parallax_map.jpg"))
        }
        WorkManager.getInstance(AppContext.context)
            .beginWith(list)
            .enqueue()
        logInfo("enqueue landscape file downloads, landscapeId=" + shortId + ", requests.size=" + list.size)
    }

    private fun onVistaLandscapeIdReady(shortId: String) {
        logInfo("random-landscape DownloadRandomLandscapeWorker.onVistaLandscapeIdReady(), shortId=$shortId")
        val controller = YoModel.landscapeManager.randomController
        val landscapeId = LandscapeServer.resolveFenneRenUrl(shortId)
        logInfo("random-landscape onVistaLandscapeIdReady(), shortId=" + shortId + ", currentId=" + controller.currentId)
        // The server id is compared as a resolved URL against the controller's current id and then
        // each history entry.
        var duplicate = landscapeId == controller.currentId
        if (duplicate) {
            logInfo("current duplicate " + landscapeId)
        }
        val historyList = controller.historyList
        if (!duplicate) {
            for (value in historyList) {
                if (landscapeId == value) {
                    logInfo("history duplicate " + value)
                    duplicate = true
                }
            }
        }
        var knownShortId = shortId
        if (duplicate) {
            // Ask the server for another landscape a few times before falling back to the history
            if (randomizeVistaLandscapeAttemptCount < 3) {
                randomizeVistaLandscapeOnServer(landscapeId)
                randomizeVistaLandscapeAttemptCount += 1
                return
            }
            if (historyList.isNotEmpty()) {
                knownShortId = LandscapeServer.getShortId(historyList[0])
            }
        }
        onLandscapeShortIdKnown(knownShortId)
    }

    /**
     * The base URL comes from the system property or a fixed default; the separator depends on
     * whether addBaseParams already added a query, and the current short id and controller counter
     * are appended.
     */
    private fun randomizeVistaLandscapeOnServer(currentId: String) {
        var url = LandscapeServer.addBaseParams((System.getProperty("yo.landscapeServerUrl") ?: "http://landscape.app.example") + "/api/randomize_landscape")
        logInfo("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer(), url=$url")
        val controller = YoModel.landscapeManager.randomController
        url += (if (url.contains("?")) "&" else "?") + "current=" + LandscapeServer.getShortId(currentId)
        url += "&counter=" + controller.counter
        val downloadTask = JsonDownloadTask(url)
        downloadTask.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(e: TaskEvent) {
                logInfo("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer.onFinishCallback(), success=" + downloadTask.isSuccess)
                if (!downloadTask.isSuccess) return
                val obj = checkNotNull(downloadTask.json).jsonObject
                // A response without an id ends the composite with an error, which startWork maps
                // to a retry.
                val shortId = JsonHelper.getStringOrNull(obj, "id")
                if (shortId == null) {
                    compositeTask.errorFinish(RsError("error", "shortId is null"))
                    return
                }
                onVistaLandscapeIdReady(shortId)
            }
        }
        compositeTask.add(downloadTask)
    }

    override fun onStopped() {
        // The cancel runs on the worker thread and is guarded, because onStopped can arrive before
        // startWork has created the task or after it has finished.
        getWorkerThread().execute {
            if (this::compositeTask.isInitialized && compositeTask.isRunning) {
                compositeTask.cancel()
            }
        }
    }

    /**
     * The completer maps the composite's end: cancelled gives setCancelled, an error gives retry
     * under the request's backoff, anything else gives success. model.loadTask is added to the
     * composite so the chain starts only after the model loads, and its runWhenFinished callback
     * issues the first server request only if loading succeeded. An exception from start reports
     * failure. The returned string labels the future for debugging.
     */
    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            logInfo("random-landscape DownloadRandomLandscapeWorker.startWork()")
            randomizeVistaLandscapeAttemptCount = 0
            compositeTask = CompositeTask()
            compositeTask.name = "DownloadRandomLandscapeWorker"
            compositeTask.onFinishCallback = object : Task2.OnFinishCallback {
                override fun onFinish(e: TaskEvent) {
                    logInfo("random-landscape DownloadRandomLandscapeWorker, compositeTask.onFinish(), landscapeShortId=$landscapeShortId")
                    if (!compositeTask.isSuccess) {
                        logInfo("random-landscape error=" + compositeTask.error + ", cancelled=" + compositeTask.isCancelled)
                    }
                    if (compositeTask.isCancelled) {
                        completer.setCancelled()
                        return
                    }
                    if (compositeTask.error != null) {
                        completer.set(ListenableWorker.Result.retry())
                        return
                    }
                    completer.set(ListenableWorker.Result.success())
                }
            }
            val model = YoModel
            model.loadTask.runWhenFinished {
                if (!it.isSuccess) {
                    return@runWhenFinished
                }
                logInfo("random-landscape DownloadRandomLandscapeWorker.onHostReady()")
                val controller = YoModel.landscapeManager.randomController
                randomizeVistaLandscapeOnServer(controller.currentId)
            }
            compositeTask.add(model.loadTask)
            try {
                compositeTask.start()
            } catch (e: Exception) {
                CrashReporter.logException(e)
                completer.set(ListenableWorker.Result.failure())
            }
            "Random landscape download"
        }
    }

    companion object {
        /**
         * The request needs a connected network, carries empty input data, and retries with a
         * linear one-hour backoff when the worker returns retry.
         */
        fun createRequestBuilder(): OneTimeWorkRequest.Builder {
            val data = Data.Builder().build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build()
            val b = OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
            b.setConstraints(constraints).setInputData(data)
            b.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
            return b
        }
    }
}
