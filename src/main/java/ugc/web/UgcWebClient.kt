package ugc.web

import app.core2.Config
import app.core2.getWorkerThread
import app.core2.logException
import app.download.HttpClientHolder
import app.util2.MiscHelper
import log.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ugcservice.WebService

/**
 * HTTP client for UGC (User Generated Content) weather reports.
 *
 * Posts weather observation data to the UGC server
 * via a Retrofit-generated [WebService] interface.
 */
class UgcWebClient {

    interface CancelHandle {
        fun cancel()
    }

    private val webService: WebService

    /** Called with the outcome of [postWeather]. */
    var onResult: ((Boolean) -> Unit)? = null

    init {
        val logEnabled = Config.logEnabled
        val json = Json(builderAction = JsonSettings::configure)
        webService = Retrofit.Builder()
            // The yo.ugcServerUrl setting points the client at another host.
            .baseUrl(System.getProperty("yo.ugcServerUrl") ?: UGC_BASE_URL)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .client(HttpClientHolder.client)
            .build()
            .create(WebService::class.java)
    }

    /**
     * Posts weather observation field values to the UGC endpoint.
     *
     * @param fields map of field id → value pairs
     * @return a [CancelHandle] to cancel the request
     */
    fun postWeather(fields: Map<String, String>): CancelHandle {
        Logger.i(TAG, "postWeather: fields=${fields.size}")
        // Clears the cache before every post, whether or not the post succeeds.
        MiscHelper.flushCache()
        val call = webService.postWeather(fields)

        val handle = object : CancelHandle {
            override fun cancel() {
                // Cancelling before the call finishes may lead to onFailure, which reports false.
                call.cancel()
            }
        }

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                Logger.i(TAG, "postWeather: response code=${response.code()}")
                // Both outcomes are posted to the worker thread, so onResult always runs there and
                // never on the HTTP callback thread.
                getWorkerThread().post {
                    // A response that arrives without an exception still reports false here when
                    // response.isSuccessful is false.
                    onResult?.invoke(response.isSuccessful)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                t.printStackTrace()
                logException(t)
                getWorkerThread().post {
                    onResult?.invoke(false)
                }
            }
        })

        return handle
    }

    private object JsonSettings {
        internal fun configure(builder: JsonBuilder) {
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
        }
    }

    companion object {
        private const val UGC_BASE_URL = "https://ugc.weather.example"
        private const val TAG = "UgcWebClient"
    }
}
