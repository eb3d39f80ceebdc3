/*
 * Exposes one boolean stored under the key id in a landscape's customJson, and falls back to
 * default when the key is absent.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.landscape.LandscapeInfo

class CustomJsonBooleanRepo(
    val info: LandscapeInfo,
    val id: String,
    val default: Boolean,
) : BooleanRepo {

    override var value: Boolean
        get() {
            val json = info.customJson
            return JsonHelper.getBooleanOr(json, id, default)
        }
        set(value) {
            // A write edits a mutable copy, replaces customJson with a new JsonObject, then calls
            // info.apply().
            val oldJson = info.customJson
            val json = JsonHelper.toMutableMap(oldJson)
            JsonHelper.putBooleanIfChanged(json, id, value, default)
            info.customJson = JsonObject(json)
            info.apply()
        }
}
