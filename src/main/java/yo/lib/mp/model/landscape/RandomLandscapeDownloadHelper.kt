package yo.lib.mp.model.landscape

import app.core2.AppContext
import app.core2.Config
import app.core2.getWorkerThread
import java.util.concurrent.TimeUnit
import t0.a_2
import t0.e_2
import t0.m_2
import t0.v_2

object RandomLandscapeDownloadHelper {

    /**
     * Enqueues the download worker under one unique name with REPLACE, so any pending request is
     * dropped and only the latest delay applies.
     */
    fun scheduleNextDownload(delayMs: Long) {
        getWorkerThread().assert()
        val builder = DownloadRandomLandscapeWorker.Companion.createRequestBuilder()

        if(Config.logEnabled) {
            // With logging on, retries back off linearly from 10 seconds.
            builder.e(a_2.LINEAR, 10, TimeUnit.SECONDS)
        }

        builder.g(delayMs, TimeUnit.MILLISECONDS)
        val workManager = v_2.k(AppContext.getContext())
        val request = builder.b() as m_2

        val replace = e_2.REPLACE
        val operation = workManager.b("random_landscape_download", replace, request)
        operation.a()
    }
}
