/*
 * Holds a commenter's hex id and token and writes both into a JSON object in insertion order, with
 * commenterHex first and commenterToken second.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import java.util.LinkedHashMap

class CommenterCredentials {
    var commenterToken: String = ""
    var commenterHex: String = ""

    fun toJson(): JsonObject {
        return JsonObject(LinkedHashMap<String, JsonElement>().apply {
            JsonHelper.putString(this, "commenterHex", commenterHex)
            JsonHelper.putString(this, "commenterToken", commenterToken)
        })
    }
}
