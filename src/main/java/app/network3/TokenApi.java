/*
 * Declares a Retrofit call that posts a raw string body with caller-supplied headers to the
 * relative "token" path and parses a TokenResponse.
 */
package app.network3;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.HeaderMap;

import java.util.Map;

import yo.comments.google.api.model.TokenResponse;

/**
 * Request an access token
 */
public interface TokenApi {

    @POST("token")
    Call<TokenResponse> requestToken(@HeaderMap Map<String, String> headers, @Body String body);
}
