/*
 * Pairs a comment id with a commenter token in a two-key JsonObject. Neither field is checked, so
 * empty defaults go to JsonHelper unchanged.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class CommentTokenRequest {

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        JsonHelper.putString(json, "commentHex", commentHex)
        JsonHelper.putString(json, "commenterToken", commenterToken)
        return JsonObject(json)
    }

    var commentHex: String = ""
    var commenterToken: String = ""

}
