/*
 * Tells the sky-mask server that a job's result is done by posting an empty body to
 * <base>/q_sky_mask/<taskId>/<fileId>/done. The base comes from the yo.skyMaskServerUrl system
 * property, or from a fallback when the property is unset.
 */
package app.obrorio

import app.download.HttpClientHolder
import app.core2.getTaskScheduler
import app.core2.logException
import app.core2.writeLog
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import app.taskstatus.TaskParams
import rs.lib.mp.task.CoroutineTask

class DisposeObroRioTask internal constructor(
    private val taskParams: TaskParams
) : CoroutineTask(getTaskScheduler()) {

    override fun doRun() {

        writeLog("DisposeObroRioInferenceResultsTask", "doRun")
        val taskId = "/"+taskParams.taskId
        val fileId = "/"+taskParams.fileId
        val request = Request.Builder()
            .url((System.getProperty("yo.skyMaskServerUrl") ?: "https://ml.obrorio.example") + "/q_sky_mask"+taskId+fileId+"/done")
            .post(ByteArray(0).toRequestBody(null))
            .build()

        // Any failure is only logged, so doRun never throws; use closes the response.
        try {
            HttpClientHolder.client.newCall(request).execute().use { response ->

                writeLog("DisposeObroRioInferenceResultsTask", "doRun: ok=" + response.isSuccessful)
            }

        } catch(e: Exception) {
            logException(e)
        }
    }
}
