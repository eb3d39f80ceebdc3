/*
 * Exchanges an OAuth 2.0 authorization code for tokens at Google's token endpoint, using Retrofit
 * over the shared HttpClientHolder client. The constructor builds the TokenApi service once, with
 * a scalars converter and a lenient JSON converter that ignores unknown keys. requestToken then
 * posts a form-encoded body synchronously and returns the parsed TokenResponse, or null on a
 * non-success status.
 */
package app.network3

import app.download.HttpClientHolder
import log.Logger
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import yo.comments.google.api.model.TokenResponse

class GoogleTokenClient {
    private val webService: TokenApi

    init {
        val json = Json {
            isLenient = true
            ignoreUnknownKeys = true
        }
        val contentType = "application/json".toMediaType()
        // The scalars factory is registered first, so a String body is sent as plain text instead
        // of going through the JSON converter.
        val retrofit = Retrofit.Builder()
            .client(HttpClientHolder.client)
            .baseUrl("https://oauth2.googleapis.com/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
        webService = retrofit.create(TokenApi::class.java)
    }

    fun requestToken(clientId: String, clientSecret: String, code: String): TokenResponse? {
        val body = "code=$code&client_id=$clientId&redirect_url=&grant_type=authorization_code&client_secret=$clientSecret"
        val headers = mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "Accept" to "application/json",
        )
        // execute() blocks the calling thread until the response arrives. Any IOException it
        // throws is not caught here and reaches the caller.
        val response = webService.requestToken(headers, body).execute()
        Logger.i(TAG, "token: reponse code=${response.code()}")
        if (!response.isSuccessful) {
            // On failure the error body is logged and null is returned. A successful response with
            // no body also yields null.
            response.errorBody()?.let { Logger.i(TAG, "token: error ${it.string()}") }
            return null
        }
        return response.body()
    }


    companion object {
        private const val TAG = "GoogleWebClient"
    }
}
