/*
 * Posts the photo as the multipart field "file" and blocks in doRun until the reply arrives. The
 * reply's content type decides the result: image bytes become the mask, and JSON becomes a parsed
 * TaskStatus. Each failure stage logs its own SkyInferenceAnalytics tag.
 */
package app.obrorio

import app.download.HttpClientHolder
import app.taskstatus.PhotoUploadResult
import app.taskstatus.TaskStatus
import log.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ResultTask
import sky.inference.SkyInferenceAnalytics

/**
 * Uploads the prepared photo to the sky-mask server. Like DownloadObroRioTask, the result holds
 * either mask image bytes or the TaskStatus JSON reply; on any failure it stays null.
 */
class PhotoUploadTask(private val photoBytes: ByteArray) : ResultTask<PhotoUploadResult>() {
    private var result1: PhotoUploadResult? = null

    override val result: PhotoUploadResult?
        get() = result1

    override fun doRun() {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "photo.jpg", photoBytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        // The yo.skyMaskServerUrl system property, when set, replaces the base URL, and
        // /q_sky_mask is appended to it.
        val request = Request.Builder().url((System.getProperty("yo.skyMaskServerUrl") ?: "https://ml.obrorio.example") + "/q_sky_mask").post(body).build()
        try {
            val response = HttpClientHolder.client.newCall(request).execute()
            if (!response.isSuccessful) {
                SkyInferenceAnalytics.logInferenceError("uploadPhotoHttp")
                response.close()
                return
            }
            // A reply without a body returns with nothing logged.
            val data = response.body?.bytes() ?: return
            val contentType = response.body?.contentType()?.toString() ?: ""
            // Types are matched as substrings, so "application/json; charset=utf-8" counts as
            // JSON. Any other type leaves the result null without a log entry.
            if (contentType.contains("image")) {
                SkyInferenceAnalytics.logResponseTime(response)
                result1 = PhotoUploadResult().also { it.photoBytes = data }
            } else if (contentType.contains("json")) {
                val status = TaskStatus.parse(JsonHelper.parseElement(data.toString(Charsets.UTF_8)))
                if (status == null) {
                    SkyInferenceAnalytics.logInferenceError("uploadPhotoJsonParse")
                    return
                }
                result1 = PhotoUploadResult().also { it.status = status }
            }
        } catch (e: Exception) {
            SkyInferenceAnalytics.logInferenceError("uploadPhotoIO")
            Logger.logException(e)
        }
    }
}
