/*
 * Parses an image's list of available times, where current is an index into that list.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.json.JsonHelper

class TimesData {
    @JvmField
    var updated: String? = null
    @JvmField
    var current = -1
    @JvmField
    var available: List<String>? = null

    /**
     * Bounds-checks the index, so the -1 default or an out-of-range server value yields null. For
     * example, with three entries, current 2 gives the third entry and current 3 gives null.
     */
    fun getCurrent(): String? {
        val available = available ?: return null
        val n = available.size
        return if (current < 0 || current >= n) null else available[current]
    }

    companion object {
        /**
         * Returns null when updated or available is missing. Every available element must be a
         * JSON primitive, since jsonPrimitive throws otherwise.
         */
        fun parseJson(json: JsonElement): TimesData? {
            val updated = JsonHelper.getStringOrNull(json, "updated") ?: return null
            val current = JsonHelper.getIntOr(json, "current", -1)
            val availableArray = JsonHelper.getArray(json, "available") ?: return null
            val available = ArrayList<String>()
            for (jsonElement in availableArray) {
                available.add(jsonElement.jsonPrimitive.content)
            }
            return TimesData().also {
                it.updated = updated
                it.current = current
                it.available = available
            }
        }
    }
}
