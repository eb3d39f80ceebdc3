/*
 * Parses success and message from a reply. message falls back to an empty string, and isSuccess
 * returns the parsed flag, which uses false as its fallback.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class StatusResponse {

    companion object Parser {
        fun parse(json: JsonObject): StatusResponse {
            val binding = StatusResponse()
            binding.success = JsonHelper.getBooleanOr(json, "success", false)
            binding.message = JsonHelper.getStringOrNull(json, "message") ?: ""
            return binding
        }
    }

    var success: Boolean = false
    var message: String = ""

    fun isSuccess(): Boolean {
        return success
    }
}
