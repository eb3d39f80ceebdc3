/*
 * Holds a commenter's token and display name and serializes both to an insertion-ordered JSON
 * object, with commenterToken first.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommenterDetails {
    var commenterToken = ""
    var name = ""

    fun toJson(): JsonObject {
        return JsonObject(linkedMapOf(
            "commenterToken" to JsonPrimitive(commenterToken),
            "name" to JsonPrimitive(name)
        ))
    }
}
