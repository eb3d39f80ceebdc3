/*
 * Builds the OkHttp client that HttpClientHolder shares and installs it. The logging level and the
 * per-endpoint logging choice are fixed from Config flags when the client is built, so
 * initNetworking has to run after Config.debugMode is set. Timeouts come from NetworkConfig.
 */
package yo.lib.mp.model

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.core2.AppContext
import app.core2.Config
import app.core2.CrashReporter
import app.core2.writeLog
import app.download.HttpClientHolder
import network.NetworkConfig
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

object YoModelHelper {
    private fun buildOkHttpClient(): OkHttpClient {
        // On API level 21 and below, a missing INTERNET permission is only recorded with
        // CrashReporter, and the client is still built.
        if (Build.VERSION.SDK_INT <= 21 && ContextCompat.checkSelfPermission(AppContext.application,
                Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            CrashReporter.recordException(IllegalStateException("Internet permission missing"))
        }
        val builder = OkHttpClient.Builder()

        val commonLoggingInterceptor = HttpLoggingInterceptor { message -> writeLog("OkHttp", message) }
        // debugMode gives BODY, otherwise crash reporting gives HEADERS, otherwise NONE.
        commonLoggingInterceptor.setLevel(if (Config.debugMode) HttpLoggingInterceptor.Level.BODY else if (Config.crashReportingEnabled) HttpLoggingInterceptor.Level.HEADERS else HttpLoggingInterceptor.Level.NONE)

        val customInterceptor = object: Interceptor {
            // Captured once at build time; later changes to Config.debugMode do not affect this
            // client.
            var isEnabled = Config.debugMode

            private val headersInterceptor = HttpLoggingInterceptor()

            init {
                headersInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS)
            }

            // When enabled, two endpoints get headers-only logging and all others get full bodies.
            // When disabled, debugMode was off at build time, so the common logger runs at HEADERS
            // or NONE.
            override fun intercept(chain: Interceptor.Chain): Response {
                var response: Response
                if (isEnabled) {
                    val url = chain.request().url.toString()
                    // These endpoints log headers only
                    if (url.startsWith("https://ml.skyview.example/") || url.startsWith("https://commento.skyview.example/api")) {
                        response = headersInterceptor.intercept(chain)
                    } else {
                        response = commonLoggingInterceptor.intercept(chain)
                    }
                }
                else {
                    response = commonLoggingInterceptor.intercept(chain)
                }
                return response
            }
        }
        builder.addInterceptor(customInterceptor)

        // All three timeouts are read as milliseconds.
        builder
            .connectTimeout(NetworkConfig.connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(NetworkConfig.readTimeout, TimeUnit.MILLISECONDS)
            .writeTimeout(NetworkConfig.writeTimeout, TimeUnit.MILLISECONDS)

        return builder.build()
    }

    /**
     * Each call builds a fresh client and replaces the one held before.
     */
    fun initNetworking() {
        HttpClientHolder.client = buildOkHttpClient()
    }
}
