package app.commento

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The comments API as CommentoWebClient calls it: each call posts a JSON body given as a string
 * to its path, with the Origin header, and answers the raw response text.
 */
interface WebService {
    @POST("comment/subtreelist")
    fun subTreeCommentList(@Header("Origin") origin: String = ORIGIN, @Body body: String): Call<String>

    @POST("commenter/blockedCommenters")
    fun blockedCommenters(@Header("Origin") origin: String = ORIGIN, @Body body: String): Call<String>

    @POST("commenter/self")
    fun self(@Header("Origin") origin: String = ORIGIN, @Body body: String): Call<String>

    @POST("comment/new")
    fun newComment(@Header("Origin") origin: String = ORIGIN, @Body body: String): Call<String>

    @POST("commenter/block")
    fun blockCommenter(@Header("Origin") origin: String = ORIGIN, @Body body: String): Call<String>

    @POST("commenter/unblock")
    fun unblockCommenter(@Header("Origin") origin: String = ORIGIN, @Body body: String): Call<String>

    @POST("comment/context")
    fun context(@Header("Origin") origin: String = ORIGIN, @Body body: String): Call<String>

    @POST("comment/delete")
    fun deleteComment(@Header("Origin") origin: String = ORIGIN, @Body body: String): Call<String>

    companion object {
        const val ORIGIN = "http://landscape.example"
    }
}
