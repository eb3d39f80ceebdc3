/*
 * Parses the shared message and success fields of a reply into a BaseResponse, with false as the
 * success fallback; the companion's parser property returns the companion itself.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

open class BaseResponse {

    companion object Parser {
        val parser get() = this
        fun parse(json: JsonObject): BaseResponse {
            val binding = BaseResponse()
            binding.message = JsonHelper.getStringOrNull(json, "message")
            binding.success = JsonHelper.getBooleanOr(json, "success", false)
            return binding
        }
    }

    var message: String? = null
    var success: Boolean = false

    fun isSuccess(): Boolean = success

}
