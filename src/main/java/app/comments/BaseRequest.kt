/*
 * Turns request fields into a JsonObject: toJson creates an empty mutable map and hands it to
 * fillJson, which subclasses override, calling super first and then adding their own keys.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

open class BaseRequest(private val commenterToken: String?, private val domain: String? = "comments.example") {

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        fillJson(json)
        return JsonObject(json)
    }

    /**
     * A null token or null domain leaves that key out; the domain has a fixed default unless null
     * is passed.
     */
    open fun fillJson(json: MutableMap<String, JsonElement>) {
        if (commenterToken != null) {
            JsonHelper.putString(json, "commenterToken", commenterToken)
        }
        if (domain != null) {
            JsonHelper.putString(json, "domain", domain)
        }
    }
}
