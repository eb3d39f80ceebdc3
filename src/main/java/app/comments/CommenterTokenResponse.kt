/*
 * Parses a token reply into commenterToken and success and keeps no message, unlike BaseResponse.
 * commenterToken is nullable and takes JsonHelper's result with no fallback, so users must handle
 * null.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class CommenterTokenResponse {

    companion object Parser {
        val parser get() = this
        fun parse(json: JsonObject): CommenterTokenResponse {
            val response = CommenterTokenResponse()
            response.commenterToken = JsonHelper.getStringOrNull(json, "commenterToken")
            response.success = JsonHelper.getBooleanOr(json, "success", false)
            return response
        }
    }

    var commenterToken: String? = null
    var success: Boolean = false
}
