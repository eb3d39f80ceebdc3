package ugcservice

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The UGC server's API as UgcWebClient calls it: a weather observation is posted as form fields.
 */
interface WebService {
    @FormUrlEncoded
    @POST("weather")
    fun postWeather(@FieldMap fields: Map<String, String>): Call<ResponseBody>
}
