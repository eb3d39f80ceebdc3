/*
 * Runs sky mask inference as a composite task in one of two modes chosen by constructor. Given a
 * stream provider, it first adds a photo preparation task with a maximum size of 1920, and when
 * that finishes it adds a request task built from the prepared bytes. Given task params, it adds
 * the request task directly. A request that finishes with mask bytes stores them, along with its
 * task status, in bytes and result.
 */
package sky.inference

import app.core2.Analytics
import app.core2.Config
import app.obrorio.PreparePhotoTask
import app.obrorio.ObroRioInferenceTask as ObroRioRequestTask
import app.taskstatus.TaskParams
import app.taskstatus.TaskStatus
import log.Logger
import photo.stream.StreamProvider
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask

/**
 * Sky mask inference client task
 */
class ObroRioInferenceTask : CompositeTask {

    private val maxSize = 1920
    /**
     * Only one of photoStreamProvider and params is set, by whichever constructor ran; doInit
     * picks the mode by whether the provider is null.
     */
    private var photoStreamProvider: StreamProvider? = null
    private var params: TaskParams? = null
    private var inferenceTask: ObroRioRequestTask? = null
    var bytes: ByteArray? = null
        private set
    var result: TaskStatus? = null
        private set

    constructor(photoStreamProvider: StreamProvider): super() {
        this.photoStreamProvider = photoStreamProvider
    }

    constructor(serverTaskParams: TaskParams): super() {
        this.params = serverTaskParams
    }


    /**
     * Logs only when the request task has an error with a message.
     */
    private fun reportError(job: ObroRioRequestTask) {
        val error = job.error ?: return
        val message = error.errorMessage ?: return
        SkyInferenceAnalytics.logInferenceError("s $message")
    }

    private fun handlePreparedPhoto(job: PreparePhotoTask) {
        Logger.d("ObroRioInferenceTask", "onPreparingPhotoForInferenceFinished")
        val preparedPhotoBytes = job.photoBytes
        if (preparedPhotoBytes == null) {
            SkyInferenceAnalytics.logInferenceError("preparingPhotoForInference")
            errorFinishThreadSafe(RsError("error", "Problem preparing photo for inference"))
            return
        }
        // Missing prepared bytes fail the whole task before cancellation is checked; a cancel that
        // arrives with good bytes just skips the request.
        if (isCancelled) return
        submitInference(preparedPhotoBytes)
    }

    private fun storeResult(taskStatus: TaskStatus, maskBytes: ByteArray) {
        this.result = taskStatus
        this.bytes = maskBytes
    }

    private fun submitInferenceFromParams() {
        val inferenceTask = ObroRioRequestTask(checkNotNull(params))
        this.inferenceTask = inferenceTask
        inferenceTask.onFinishSignal.addOnceFunction {
            // If no mask bytes come back, only an analytics event is logged; result and bytes stay
            // null and the composite is not failed here.
            if (inferenceTask.isCancelled) return@addOnceFunction
            val maskBytes = inferenceTask.getMaskBytes()
            if (maskBytes == null) {
                reportError(inferenceTask)
            } else {
                // The non-null assertion throws if the request task has mask bytes but no status.
                storeResult(inferenceTask.getTaskStatus()!!, maskBytes)
            }
        }
        add(inferenceTask)
    }

    private fun submitPreparePhoto() {
        Logger.d("ObroRioInferenceTask", "submitPreparePhotoTask")
        val preparePhotoTask = PreparePhotoTask(checkNotNull(photoStreamProvider), maxSize)
        preparePhotoTask.onFinishSignal.listen {
            handlePreparedPhoto(preparePhotoTask)
        }
        add(preparePhotoTask)
    }

    private fun submitInference(bytes: ByteArray) {
        val inferenceTask = ObroRioRequestTask(bytes)
        this.inferenceTask = inferenceTask
        inferenceTask.onFinishSignal.addOnceFunction {
            if (inferenceTask.isCancelled) return@addOnceFunction
            val maskBytes = inferenceTask.getMaskBytes()
            if (maskBytes == null) {
                reportError(inferenceTask)
            } else {
                storeResult(inferenceTask.getTaskStatus()!!, maskBytes)
            }
        }
        add(inferenceTask)
    }

    /**
     * The start event is logged in both modes, before any child task is added.
     */
    override fun doInit() {
        Analytics.logEvent("server_sky_inference", null)
        if (photoStreamProvider != null) {
            val isDebug = Config.logEnabled
            submitPreparePhoto()
        } else {
            submitInferenceFromParams()
        }
    }
}
