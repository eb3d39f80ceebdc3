/*
 * Parses a plain success-and-message reply. Unlike BaseResponse, a missing message becomes an
 * empty string, so message here is never null.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class ResultResponse {

    companion object Parser {
        fun parse(json: JsonObject): ResultResponse {
            val result = ResultResponse()
            result.success = JsonHelper.getBooleanOr(json, "success", false)
            result.message = JsonHelper.getStringOrNull(json, "message") ?: ""
            return result
        }
    }

    var success: Boolean = false
    var message: String = ""
}
