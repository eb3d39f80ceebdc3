/*
 * Sends sky inference events to analytics and writes step timings to the info log.
 */
package sky.inference

import app.core2.Analytics
import app.core2.logInfo
import okhttp3.Response as HttpResponse

object SkyInferenceAnalytics {

    fun logResponseTime(response: HttpResponse) {
        // The processing time header is read as milliseconds: "350" logs "server_sky_inference:
        // inference 350 ms", while a missing or non-numeric header logs nothing.
        val timing = response.header("X-Task-Processing-Time")
        val loadNetTimeMsec = if (timing != null) {
            timing.toLongOrNull()
        } else {
            null
        }
        if (loadNetTimeMsec != null) {
            logStep("inference", loadNetTimeMsec)
        }
    }

    /**
     * Each error is a separate event carrying its cause string as the only parameter.
     */
    fun logInferenceError(cause: String) {
        val params = HashMap<String, String>()
        params["cause"] = cause
        Analytics.logEvent("server_sky_inference_error", params)
    }

    fun logInferenceTime(inferenceTimeMsec: Long) {
        val params = HashMap<String, String>()
        params["time_msec"] = inferenceTimeMsec.toString()
        Analytics.logEvent("server_sky_inference_time", params)
    }

    fun logStep(name: String, time: Long) {
        logInfo("server_sky_inference: $name $time ms")
    }
}
