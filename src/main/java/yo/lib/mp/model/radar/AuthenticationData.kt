/*
 * Holds a bearer token parsed from the auth response JSON. parseJson fills only the token fields;
 * CapabilitiesLoadTask later sets timestamp and authHeaderValue, which YoRadar's validity check
 * and the capabilities request then read.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class AuthenticationData {
    @JvmField
    var accessToken: String? = null
    var tokenType: String? = null
    @JvmField
    var expiresIn = 0
    @JvmField
    var timestamp: Long = 0

    /**
     * Full value for authentication header.
     */
    @JvmField
    var authHeaderValue: String? = null

    companion object {
        /**
         * Returns null when token_type or access_token is absent. A missing expires_in becomes 0,
         * which makes the token count as already expired.
         */
        fun parseJson(json: JsonElement): AuthenticationData? {
            val tokenType = JsonHelper.getStringOrNull(json, "token_type") ?: return null
            val expiresIn = JsonHelper.getIntOr(json, "expires_in", 0)
            val accessToken = JsonHelper.getStringOrNull(json, "access_token") ?: return null

            return AuthenticationData().also {
                it.tokenType = tokenType
                it.expiresIn = expiresIn
                it.accessToken = accessToken
            }
        }
    }
}
