/*
 * Wraps a Retrofit service for a radar tile server and adds authentication and tile download with
 * logging. The constructor builds the service on the shared OkHttp client from HttpClientHolder
 * and decodes JSON leniently. authenticate returns data from credentials set through
 * setCredentials, or else makes a blocking request and parses the reply. getTile makes a blocking
 * request and returns tile bytes, an empty array for a 400 reply, or null for other failures. Both
 * run on the calling thread and pass network IOExceptions up.
 */
package cytenex

import app.core2.CrashReporter
import app.download.HttpClientHolder
import java.io.IOException
import java.nio.charset.Charset
import kotlinx.serialization.json.Json
import app.logging.DebugLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.radar.AuthenticationData

class CyteNexClient(baseUrl: String) {

    private val service: CyteNexService
    /**
     * Set only through setCredentials; while it is non-null, authenticate makes no network call.
     */
    private var credentials: CyteNexCredentials? = null

    init {
        val contentType = "application/json".toMediaType()
        // Unknown keys are skipped and lenient parsing is on, so extra fields in server replies do
        // not break conversion.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        // HttpClientHolder.client must be set before a client is built; otherwise construction
        // throws IllegalStateException.
        val client = HttpClientHolder.client ?: error("Required value was null.")
        service = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(json.asConverterFactory(contentType))
            .client(client)
            .build()
            .create(CyteNexService::class.java)
    }

    @Throws(IOException::class)
    fun authenticate(login: String, password: String): AuthenticationData? {
        // preset credentials, when given, are used instead of a server request
        if (credentials != null) return credentials!!.getAuthenticationData()
        val authRespCall = checkNotNull(service.authenticate(login, password))
        // execute blocks the calling thread until the reply arrives.
        val response = authRespCall.execute()
        DebugLog.debug("ForecaRetrofitWebClient", "authenticate: resp code=" + response.code())
        val body = response.body()
        // Retrofit gives a null body for non-success codes, so a failed login returns null instead
        // of throwing.
        if (body == null) return null
        val jsonString = String(body.bytes(), Charset.forName("utf-8"))
        // parseElementSafe turns unparseable text into null rather than an exception.
        val data = JsonHelper.parseElementSafe(jsonString)?.let { AuthenticationData.parseJson(it) }
        return data
    }

    @Throws(IOException::class)
    fun getTile(z: Int, x: Int, y: Int, requestTimeString: String, id: Int, authHeaderValue: String): ByteArray? {
        val responseCall = checkNotNull(service.getTile(z, x, y, requestTimeString, id, authHeaderValue))
        val historyTag = "YoRadar::CyteNexClient"
        DebugLog.debug(historyTag, "getTile: " + responseCall.request().url)
        val response = responseCall.execute()
        val logRequest = "x=$x, y=$y, z=$z, id=$id  $requestTimeString"
        DebugLog.debug(historyTag, "getTile: resp code=" + response.code() + " for " + logRequest)
        val body = response.body()
        if (response.isSuccessful && body != null) return body.bytes()
        // A 400 reply becomes an empty array, so callers can tell a rejected request from other
        // failures, which return null.
        if (response.code() == CODE_BAD_REQUEST) {
            val request = responseCall.request()
            return handleTileErrorResponse(request, response)
        }
        DebugLog.debug(historyTag, "getTile: error=" + (response.errorBody() ?: ""))
        return null
    }

    fun setCredentials(credentials: CyteNexCredentials?) {
        this.credentials = credentials
    }

    private fun decodeBody(bytes: ByteArray): String? {
        return try {
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    @Throws(IOException::class)
    private fun handleTileErrorResponse(request: Request, response: Response<ResponseBody>): ByteArray {
        if (response.code() == CODE_BAD_REQUEST) {
            val body = response.errorBody()
            if (body != null) {
                val bytes = body.bytes()
                val json = decodeBody(bytes)
                // Only a 400 whose text mentions an invalid date format is logged and reported;
                // other 400 bodies are read and dropped.
                if (json != null && json.contains("Invalid date format")) {
                    val message = "ForecaRetrofitWebClient"
                    DebugLog.info(message, "handleTileErrorResponse: url=" + request.url + ", " + json)
                    CrashReporter.report(IllegalArgumentException(json))
                }
            }
        }
        return ByteArray(0)
    }

    companion object {
        private const val CODE_BAD_REQUEST = 400
    }
}
