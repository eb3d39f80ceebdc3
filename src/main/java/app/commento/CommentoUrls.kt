/*
 * Builds the strings the comments client sends to the server: a map holding one Origin header, two
 * OAuth callback URLs that carry tokens as query parameters, and a relative landscape path.
 */
package app.commento

object CommentoUrls {
    val shared get() = this
    private val jsonContentType = "application/json"
    private val originHeader = "Origin"
    private val originUrl = "http://origin.example"

    fun originHeaders(): Map<String, String> =
        mutableMapOf<String, String>().also { it[originHeader] = originUrl }

    /**
     * The host comes from the yo.commentsServerUrl system property when it is set, otherwise the
     * default host is used, and both tokens are appended as given.
     */
    fun oauthCallbackUrl(
        commenterToken: String,
        googleAccessToken: String,
    ): String = (System.getProperty("yo.commentsServerUrl") ?: "https://comments.example") + "/api/oauth/weatherapp/callback?commenterToken=" +
        commenterToken + "&googleAccessToken=" + googleAccessToken

    /**
     * This host is fixed and ignores the system property.
     */
    fun huaweiCallbackUrl(
        commenterToken: String,
        huaweiIdToken: String,
    ): String = "https://comments.example/api/oauth/weatherapp/huawei_callback?commenterToken=" +
        commenterToken + "&idToken=" + huaweiIdToken

    fun landscapeUrl(
        shortLandscapeId: String,
    ): String = "/l/" + shortLandscapeId
}
