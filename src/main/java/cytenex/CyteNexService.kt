package cytenex

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The radar tile server's API as CyteNexClient calls it: a token for the account, then tile
 * images by zoom, place, time and layer.
 */
interface CyteNexService {
    @POST("authorize/token")
    fun authenticate(@Query("user") login: String, @Query("password") password: String): Call<ResponseBody>?

    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    fun getTile(
        @Path("z") z: Int,
        @Path("x") x: Int,
        @Path("y") y: Int,
        @Path("time") time: String,
        @Path("id") id: Int,
        @Header("Authorization") authorization: String
    ): Call<ResponseBody>?
}
