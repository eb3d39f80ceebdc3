/*
 * Names the page whose comments are wanted: toJson writes the token, the fixed domain and the
 * path. toJson is open, so a subclass can replace the whole key set.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

open class PageRequest {

    open fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        JsonHelper.putString(json, "commenterToken", commenterToken)
        JsonHelper.putString(json, "domain", domain)
        JsonHelper.putString(json, "path", path)
        return JsonObject(json)
    }

    var commenterToken: String = ""
    val domain: String = "comments.example"
    var path: String = ""

}
