/*
 * Writes a comment id, a commenter id and a commenter token into a JsonObject. All three start as
 * empty strings, and toJson calls putString on each without checking it.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class CommentRequest {

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        JsonHelper.putString(json, "commentHex", commentHex)
        JsonHelper.putString(json, "commenterHex", commenterHex)
        JsonHelper.putString(json, "commenterToken", commenterToken)
        JsonHelper.putString(json, "commentHex", commentHex)
        return JsonObject(json)
    }

    var commenterToken: String = ""
    var commenterHex: String = ""
    var commentHex: String = ""


}
