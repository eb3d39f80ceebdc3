/*
 * Parses rootParentHex, rootParentPosition and success from a reply; a missing id becomes an empty
 * string.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class RootParentResponse {

    companion object Parser {
        fun parse(json: JsonObject): RootParentResponse {
            val result = RootParentResponse()
            result.rootParentHex = JsonHelper.getStringOrNull(json, "rootParentHex") ?: ""
            // -1 is the fallback and also the field default, so -1 means the reply had no usable
            // position.
            result.rootParentPosition = JsonHelper.getIntOr(json, "rootParentPosition", -1)
            result.success = JsonHelper.getBooleanOr(json, "success", false)
            return result
        }
    }

    var rootParentHex: String = ""
    var rootParentPosition: Int = -1
    var success: Boolean = false
}
