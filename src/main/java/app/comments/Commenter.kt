/*
 * Reads a commenter's name, id and moderator flag from a JSON element, and toJsonString writes
 * them back as pretty-printed JSON text. The secondary constructor sets only the name, so the id
 * stays empty and the flag stays false.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import java.util.LinkedHashMap

class Commenter() {

    companion object Parser {
        val parser get() = this
        fun parse(json: JsonElement): Commenter {
            val binding = Commenter()
            binding.name = JsonHelper.getStringOrNull(json, "name") ?: ""
            binding.commenterHex = JsonHelper.getStringOrNull(json, "commenterHex") ?: ""
            binding.isModerator = JsonHelper.getBooleanOr(json, "isModerator", false)
            return binding
        }
    }

    fun toJsonString(): String {
        // LinkedHashMap keeps insertion order, so name comes before commenterHex and isModerator
        // in the map.
        val json = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(json, "name", name)
        JsonHelper.putString(json, "commenterHex", commenterHex)
        // isModerator goes through putBooleanIfChanged with false as the comparison value, unlike
        // the two strings, which are put unconditionally.
        JsonHelper.putBooleanIfChanged(json, "isModerator", isModerator, false)
        return JsonHelper.encodePretty(JsonObject(json))
    }

    constructor(name: String) : this() {
        this.name = name
    }

    var name: String = ""
    var commenterHex: String = ""
    var isModerator: Boolean = false

}
