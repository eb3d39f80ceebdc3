/*
 * Stand-in for the app's Google sign-in client (the sign-in service is not rebuilt). The sign-in
 * screen is an intent that nothing here answers; the result is read from the extras of the intent
 * handed back, and an auth code is exchanged for an access token by the app's GoogleTokenClient.
 */
package app.signin

import android.content.Intent
import app.network3.GoogleTokenClient

class SignInClient(private val clientId: String, private val clientSecret: String) {

    class Result(val idToken: String?, val authCode: String?)

    fun getSignInIntent(): Intent = Intent(ACTION_SIGN_IN)

    fun getSignInResultFromIntent(data: Intent): Result? {
        val idToken = data.getStringExtra(EXTRA_ID_TOKEN)
        val authCode = data.getStringExtra(EXTRA_AUTH_CODE)
        if (idToken == null && authCode == null) return null
        return Result(idToken, authCode)
    }

    fun fetchAccessToken(authCode: String): String? =
        GoogleTokenClient().requestToken(clientId, clientSecret, authCode)?.accessToken

    fun signOut(onComplete: () -> Unit) {
        onComplete()
    }

    companion object {
        const val ACTION_SIGN_IN = "app.signin.SIGN_IN"
        const val EXTRA_ID_TOKEN = "idToken"
        const val EXTRA_AUTH_CODE = "authCode"
    }
}
