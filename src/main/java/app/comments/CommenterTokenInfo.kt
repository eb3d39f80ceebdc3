/*
 * Wraps a commenter token in a data class, so two instances with equal tokens are equal, and
 * toJson writes it under the commenterToken key.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class CommenterTokenInfo(val token: String) {

    fun toJson(): JsonObject {
        val json = mapOf<String, JsonElement>(
            "commenterToken" to JsonPrimitive(token)
        )
        return JsonObject(json)
    }
}
