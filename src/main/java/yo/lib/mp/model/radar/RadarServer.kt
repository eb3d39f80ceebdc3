/*
 * Builds the auth and capabilities URLs by joining a base URL with fixed paths.
 */
package yo.lib.mp.model.radar

object RadarServer {
    const val authorizationHeader = "Authorization"
    private const val authPath = "authorize/token"
    private const val capabilitiesPath = "api/v1/capabilities"

    /**
     * Appends c unless sb already ends with it; an empty sb (empty baseUrl) gets c.
     */
    private fun appendIfMissing(sb: StringBuilder, c: Char) {
        if (sb.lastOrNull() != c)
            sb.append(c)
    }

    /**
     * With baseUrl b, user u and password p this yields b/authorize/token?user=u&password=p. No
     * escaping is applied, and a user value ending in & gets no extra separator.
     */
    fun buildAuthUrl(baseUrl: String, user: String, password: String): String {
        val sb = StringBuilder()
        sb.append(baseUrl)
        appendIfMissing(sb, '/')
        sb.append(authPath)
        appendIfMissing(sb, '?')
        sb.append("user=")
        sb.append(user)
        appendIfMissing(sb, '&')
        sb.append("password=")
        sb.append(password)
        return sb.toString()
    }

    /**
     * A trailing slash on baseUrl is kept single: both b/ and b give b/api/v1/capabilities.
     */
    fun buildCapabilitiesUrl(baseUrl: String): String {
        val sb = StringBuilder()
        sb.append(baseUrl)
        appendIfMissing(sb, '/')
        sb.append(capabilitiesPath)
        return sb.toString()
    }
}
