/*
 * Fetches one inference result from <base>/q_sky_mask/<taskId>/<fileId> and turns it into a
 * PhotoUploadResult. The response content type picks the outcome: an image body becomes mask
 * bytes, and a JSON body is parsed into a TaskStatus. Anything else, an HTTP error or an exception
 * leaves result null and logs an analytics error.
 */
package app.obrorio

import app.download.HttpClientHolder
import log.Logger
import okhttp3.Request
import okhttp3.Response
import app.taskstatus.PhotoUploadResult
import app.taskstatus.TaskParams
import app.taskstatus.TaskStatus
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ResultTask
import sky.inference.SkyInferenceAnalytics

class DownloadObroRioTask internal constructor(private val taskParams: TaskParams) : ResultTask<PhotoUploadResult>() {

    private var result1: PhotoUploadResult? = null

    override fun doRun() {
        val taskId = "/" + taskParams.taskId
        val fileId = "/" + taskParams.fileId
        val request = Request.Builder()
            .url((System.getProperty("yo.skyMaskServerUrl") ?: "https://ml.obrorio.example") + "/q_sky_mask" + taskId + fileId)
            .get()
            .build()
        // Declared outside try so that finally can close it on every path, including the early
        // returns.
        var response: Response? = null
        try {
            response = HttpClientHolder.client.newCall(request).execute()
            if (!response.isSuccessful) {
                SkyInferenceAnalytics.logInferenceError("downloadMaskHttp")
                return
            }
            val body = response.body
            val inputStream = body?.byteStream()
            val data: ByteArray? = inputStream?.readBytes()

            val mimeType = response.body?.contentType()
            val contentType = mimeType?.toString() ?: ""
            if (data != null) {
                // Matched by substring, so "image/png" and "application/json; charset=utf-8" both
                // qualify; a body that is neither produces no result.
                if (contentType.contains("image")) {
                    SkyInferenceAnalytics.logResponseTime(response)
                    result1 = PhotoUploadResult()
                    result1!!.photoBytes = data
                }
                else if (contentType.contains("json")) {
                    val element = JsonHelper.parseElement(data.toString(Charsets.UTF_8))
                    val status1 = TaskStatus.parse(element)
                    if (status1 == null) {
                        SkyInferenceAnalytics.logInferenceError("downloadMaskJsonParse")
                        return
                    }
                    result1 = PhotoUploadResult()
                    result1!!.status = status1
                }
            }
        } catch (e: Exception) {
            SkyInferenceAnalytics.logInferenceError("downloadMaskIO")
            Logger.logException(e)
            return
        } finally {
            response?.close()
        }
        // Reached with a null result for an empty body or an unmatched content type; the paths
        // that returned early have already logged their own error codes.
        if (result1 == null) {
            SkyInferenceAnalytics.logInferenceError("downloadMask")
        }
    }

    override val result: PhotoUploadResult? get() {
        return result1
    }

    /**
     * Lets code outside the task replace the result.
     */
    fun setResult(result: PhotoUploadResult?) {
        result1 = result
    }
}
