/*
 * Writes only the commenter token, under commenterToken, into a one-key JsonObject; the field
 * starts empty until a caller sets it.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class CommenterTokenRequest {

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        JsonHelper.putString(json, "commenterToken", commenterToken)
        return JsonObject(json)
    }

    var commenterToken: String = ""

}
