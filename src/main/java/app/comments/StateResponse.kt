/*
 * Parses a reply that carries a state string, html and a comment id along with success. Each
 * string falls back to empty, so no field is ever null.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class StateResponse {

    companion object Parser {
        fun parse(json: JsonObject): StateResponse {
            val binding = StateResponse()
            // state is kept as raw text; nothing here checks it against a fixed set of values.
            binding.state = JsonHelper.getStringOrNull(json, "state") ?: ""
            binding.success = JsonHelper.getBooleanOr(json, "success", false)
            binding.html = JsonHelper.getStringOrNull(json, "html") ?: ""
            binding.commentHex = JsonHelper.getStringOrNull(json, "commentHex") ?: ""
            return binding
        }
    }

    var state: String = ""
    var success: Boolean = false
    var html: String = ""
    var commentHex: String = ""
}
