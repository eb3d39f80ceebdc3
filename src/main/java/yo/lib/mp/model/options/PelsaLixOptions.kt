/*
 * Holds the pelsaLix options as one raw JSON string and derives only the welcomeSeen flag from it.
 * Reading encodes the incoming object into that string; writing parses the string again and merges
 * its top-level entries into the parent, so keys this node never inspects survive a round trip.
 */
package yo.lib.mp.model.options

import jsonutils.JsonElements
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

object PelsaLixOptions : OptionsNode("pelsaLix") {
    var isWelcomeSeen = false
    var jsonString: String? = null
        set(jsonString) {
            // Setting an equal string returns here, so nothing is reparsed and invalidate() is not
            // called; otherwise the flag is recomputed first.
            if (field == jsonString) return
            field = jsonString

            val json = JsonHelper.parseElementSafe(jsonString)
            isWelcomeSeen = JsonHelper.getBooleanOr(json, "welcomeSeen", false)

            invalidate()
        }

    override fun doReadJson(json: JsonObject?) {
        jsonString = json?.let { JsonHelper.encodeJson(it) }
    }

    // The stored raw JSON is written back field by field into the parent.
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // With no stored string nothing is written to the parent.
        val jsonString = this.jsonString ?: return
        val json = JsonHelper.parseElement(jsonString)
        val map = JsonElements.toJsonObject(json)
        parent.putAll(map)
    }
}
