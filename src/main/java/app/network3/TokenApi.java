package app.network3;

import client.Call;
import http.Body;
import http.POST;
import http.Transform;

import java.util.Map;

import yo.comments.google.api.model.TokenResponse;

/**
 * Request an access token
 */
public interface TokenApi {

    @POST("token")
    Call<TokenResponse> requestToken(@Transform Map<String, String> headers, @Body String body);
}
