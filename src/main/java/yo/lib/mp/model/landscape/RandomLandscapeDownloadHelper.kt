/*
 * Queues the random landscape download as unique WorkManager work under one name. Each call
 * replaces any pending request, and the request waits delayMs before it may run.
 */
package yo.lib.mp.model.landscape

import app.core2.AppContext
import app.core2.Config
import app.core2.getWorkerThread
import java.util.concurrent.TimeUnit
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

object RandomLandscapeDownloadHelper {

    fun scheduleNextDownload(delayMs: Long) {
        getWorkerThread().assertThread()
        val builder = DownloadRandomLandscapeWorker.Companion.createRequestBuilder()

        if(Config.logEnabled) {
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        }

        builder.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
        val workManager = WorkManager.getInstance(AppContext.context)
        val request = builder.build()

        val replace = ExistingWorkPolicy.REPLACE
        val operation = workManager.enqueueUniqueWork("random_landscape_download", replace, request)
        // Reading result only obtains the operation's future; it does not wait for enqueueing to
        // finish.
        operation.result
    }
}
