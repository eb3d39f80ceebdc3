package app.obrorio

import app.download.HttpClientHolder
import app.core2.getTaskScheduler
import app.core2.logException
import app.core2.writeLog
import r4.a0_2
import r4.b0_2
import app.taskstatus.TaskParams
import rs.lib.mp.task.CoroutineTask

class DisposeObroRioTask internal constructor(
    private val taskParams: TaskParams
) : CoroutineTask(getTaskScheduler()) {

    override fun doRun() {

        writeLog("DisposeObroRioInferenceResultsTask", "doRun")
        // Both ids are prefixed with "/" so they form path segments, giving
        // ".../q_sky_mask/<taskId>/<fileId>/done".
        val taskId = "/"+taskParams.taskId
        val fileId = "/"+taskParams.fileId
        // The request is sent with an empty body.
        val request = a0_2.a_2()
            .o("https://ml.obrorio.example/q_sky_mask"+taskId+fileId+"/done")
            .k(b0_2.e(null, ByteArray(0)))
            .b()

        // Failures are only logged and the task still completes, so disposal is best effort.
        try {
            val response = HttpClientHolder.client.b(request).execute()

            writeLog("DisposeObroRioInferenceResultsTask", "doRun: ok=" + response.Y())

        } catch(e: Exception) {
            logException(e)
        }
    }
}
