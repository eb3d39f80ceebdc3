/*
 * Composite task that drives one sky-mask inference to either a mask or an error. Started with
 * photo bytes, it uploads them through PhotoUploadTask; started with TaskParams, it goes straight
 * to downloading. Each status reply without a mask leads to a wait of the server's estimate,
 * capped at one minute, and then another download. Control therefore cycles through download,
 * status and wait until mask bytes arrive, the server reports "failed", or too many status replies
 * pile up. Callers read getMaskBytes and getTaskStatus after it finishes.
 */
package app.obrorio

import log.Logger
import app.core2.Config
import app.core2.nowMillis
import app.taskstatus.PhotoUploadResult
import app.taskstatus.TaskParams
import app.taskstatus.TaskStatus
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeLabelTask
import sky.inference.SkyInferenceAnalytics

class ObroRioInferenceTask() : CompositeTask() {
    private var taskStatus: TaskStatus? = null
    private var startTimeMs:Long = 0L

    private var maskBytes: ByteArray? = null
    private var maskFailed = false
    /**
     * Counts download replies that carried only a status; the upload reply is not counted.
     */
    private var requestCount = 0

    private var waitTask: Task2? = null
    private var downloadTask: ResultTask<PhotoUploadResult>? = null
    private var photoBytes: ByteArray? = null
    private var taskParams: TaskParams? = null

    constructor(photoBytes: ByteArray) : this() {
        this.photoBytes = photoBytes
        taskParams = null
    }

    constructor(taskParams: TaskParams) : this() {
        this.photoBytes = null
        this.taskParams = taskParams
    }

    /**
     * Each secondary constructor sets exactly one of photoBytes and taskParams; the no-argument
     * constructor leaves both null, so init then throws.
     */
    override fun doInit() {
        startTimeMs = nowMillis()
        if (Config.logEnabled) {
        }
        if (photoBytes != null) {
            submitUploadPhotoTask()
        } else if (taskParams != null) {
            taskStatus = TaskStatus(1, taskParams!!, null, null)
            submitDownloadMaskTask()
        } else {
            throw Error("Not implemented")
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Total time runs from doInit, so it spans the upload, every wait and every download,
        // whether the task succeeds or not.
        SkyInferenceAnalytics.logStep("total", nowMillis() - startTimeMs)
    }

    private fun submitDownloadMaskTask() {
        Logger.logDebug("ObroRioInferenceServerTask", "submitDownloadMaskTask")
        // Params are read from taskStatus rather than taskParams, so later polls use the params of
        // the latest status reply.
        val downloadTask = DownloadObroRioTask(taskStatus?.taskParams ?: throw IllegalStateException("Required value was null.")).also {
            this.downloadTask = it
        }
        // Registered before add so the handler is attached when the child starts; it reads the
        // field, which holds the most recent download task.
        downloadTask.onFinishSignal.addOnceFunction {
            val downloadTask = this.downloadTask ?: throw IllegalStateException("Required value was null.")
            downloadTask.run { handleDownloadMaskResult(result) }
        }
        add(downloadTask, true)
    }

    private fun handleDownloadMaskResult(result: PhotoUploadResult?) {
        if (isCancelled) return
        Logger.logDebug("ObroRioInferenceServerTask", "handleDownloadMaskResult: $result")
        if (result == null) {
            errorFinishThreadSafe(RsError("maskDownloadError", null))
            return
        }
        // A status takes priority over bytes: a reply carrying a status is treated as not ready
        // even if it also has bytes.
        val status = result.status
        if (status != null) {
            requestCount++
            handleTaskStatus(status)
            return
        }
        val bytes = result.photoBytes
        if (bytes != null) {
            maskBytes = bytes
        } else {
            errorFinishThreadSafe(RsError("maskDownloadError", null))
        }
    }

    private fun handleTaskStatus(status: TaskStatus) {
        Logger.logDebug("ObroRioInferenceServerTask", "handleTaskStatus: status=$status, requestCount=$requestCount")
        if ("failed" == status.status) {
            errorFinishThreadSafe(RsError("inferenceError", status.errorCode, null))
            return
        }
        val maxRetryCount = 5
        // Checked after the increment: status replies 1 to 5 each schedule another wait, and the
        // sixth fails with maskDownloadError.
        if (requestCount > maxRetryCount) {
            SkyInferenceAnalytics.logInferenceError("coupons_$maxRetryCount")
            errorFinishThreadSafe(RsError("maskDownloadError", null))
            return
        }
        taskStatus = status
        SkyInferenceAnalytics.logInferenceTime(status.estimatedProcessingTime)
        submitWaitTask(status.estimatedProcessingTime)
    }

    private fun submitUploadPhotoTask() {
        Logger.logDebug("ObroRioInferenceServerTask", "submitUploadPhotoTask:")
        val photoBytes = photoBytes ?: throw IllegalStateException("Required value was null.")
        val task = PhotoUploadTask(photoBytes)
        task.onFinishSignal.addOnceFunction {
            val result = task.result
            if (result == null) {
                onUploadPhotoError()
            } else {
                handleUploadPhotoResult(result)
            }
        }
        add(task, true)
    }

    private fun handleUploadPhotoResult(result: PhotoUploadResult) {
        Logger.logDebug("ObroRioInferenceServerTask", "handleUploadPhotoResult: $result")
        val bytes = result.photoBytes
        if (bytes != null) {
            maskBytes = bytes
        } else if (!isCancelled) {
            val status = result.status
            // An upload reply with neither bytes nor status schedules nothing further.
            if (status == null) return
            if ("failed" == status.status) {
                errorFinishThreadSafe(RsError("inferenceError", status.errorCode, null))
                return
            }
            taskStatus = status
            SkyInferenceAnalytics.logInferenceTime(status.estimatedProcessingTime)
            submitWaitTask(status.estimatedProcessingTime)
        }
    }

    private fun onUploadPhotoError() {
        Logger.logDebug("ObroRioInferenceServerTask", "onUploadPhotoError:")
        errorFinishThreadSafe(RsError("error", null))
    }

    /**
     * For example, an estimate of 90000 ms is logged in full, but the wait lasts 60000 ms.
     */
    private fun submitWaitTask(estimatedProcessingTime: Long) {
        Logger.logDebug("ObroRioInferenceServerTask", "submitWaitTask: $estimatedProcessingTime (${estimatedProcessingTime / 1000} sec)")
        SkyInferenceAnalytics.logStep("wait", estimatedProcessingTime)
        // Waits at most one minute before polling again
        val waitTask = TimeLabelTask(estimatedProcessingTime.coerceAtMost(60000L))
        waitTask.run {
            onFinishSignal.addOnceFunction { onWaitTaskFinish() }
        }
        this.waitTask = waitTask
        add(waitTask)
    }

    private fun onWaitTaskFinish() {
        Logger.logDebug("ObroRioInferenceServerTask", "onWaitTaskFinish")
        // A cancellation during the wait stops here instead of starting another download.
        if (isCancelled) return
        if (maskFailed) {
            errorFinishThreadSafe(RsError("maskDownloadError", null))
            return
        }
        submitDownloadMaskTask()
    }

    fun getMaskBytes(): ByteArray? {
        return maskBytes
    }

    fun getTaskStatus(): TaskStatus? {
        return taskStatus
    }

    companion object
}
