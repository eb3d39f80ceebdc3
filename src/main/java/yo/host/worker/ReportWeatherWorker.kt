/*
 * enqueue stores the request in the work's input data and queues one-time work under a single
 * name, which runs only with a network connection. startWork decodes the request on the calling
 * thread, then posts to the worker thread. There it creates a UgcWebClient, posts the fields from
 * toFields and keeps the cancel handle. The client's onResult completes the future with success or
 * retry. onStopped cancels the posted request through the handle, and cancel drops the queued work
 * by name.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.core2.getWorkerThread
import app.weather2.WeatherRequest2
import com.google.common.util.concurrent.ListenableFuture
import log.Logger
import ugc.web.UgcWebClient

/**
 * Sends the weather the user reported (a WeatherRequest2 in the work's input data) to the UGC
 * server through UgcWebClient, once the network is there. A report replaces the one still queued.
 */
class ReportWeatherWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    private var handle: UgcWebClient.CancelHandle? = null

    override fun startWork(): ListenableFuture<Result> {
        val request = WeatherRequest2.fromBundle(inputData)
        return CallbackToFutureAdapter.getFuture { completer ->
            getWorkerThread().post {
                val client = UgcWebClient()
                client.onResult = { ok ->
                    Logger.i(TAG, "report sent: $ok")
                    completer.set(if (ok) Result.success() else Result.retry())
                }
                // The handle is kept so that onStopped can cancel a post that is still under way.
                handle = client.postWeather(toFields(request))
            }
            // The value returned from the resolver is the future's debug label.
            TAG
        }
    }

    override fun onStopped() {
        handle?.cancel()
    }

    companion object {
        private const val TAG = "ReportWeatherWorker"
        private const val WORK_NAME = "reportWeather"

        fun toFields(request: WeatherRequest2): Map<String, String> {
            // A LinkedHashMap keeps insertion order, so the fields are sent in the order they are
            // put in.
            val fields = LinkedHashMap<String, String>()
            fields["weather"] = request.weather
            fields["utc_observed"] = request.utcObserved.toString()
            fields["lat"] = request.lat.toString()
            fields["lon"] = request.lon.toString()
            fields["altitude"] = request.altitude.toString()
            // A NaN accuracy leaves out the key, and a null locationId leaves out its key too; the
            // other keys are always present.
            if (!request.accuracy.isNaN()) fields["accuracy"] = request.accuracy.toString()
            // The key is "holdFor", but the value is holdForMs as given, in ms.
            fields["holdFor"] = request.holdForMs.toString()
            request.locationId?.let { fields["locationId"] = it }
            return fields
        }

        fun enqueue(context: Context, request: WeatherRequest2) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val work = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java)
                .setConstraints(constraints)
                .setInputData(request.toBundle())
                .build()
            // REPLACE cancels any report still queued or running under this name, so only the
            // newest report is sent.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, work)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
