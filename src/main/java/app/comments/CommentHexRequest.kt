/*
 * Wraps one comment id in a JsonObject whose only key is commentHex; the value is built directly
 * with JsonPrimitive rather than through JsonHelper.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommentHexRequest {

    fun toJson(): JsonObject {
        val json = mapOf<String, JsonElement>(
            "commentHex" to JsonPrimitive(commentHex)
        )
        return JsonObject(json)
    }

    var commentHex: String = ""

}
