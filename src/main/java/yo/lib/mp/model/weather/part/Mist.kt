/*
 * Carries type next to the error and source that YoDataEntity handles, writing it under "type" and
 * copying it in setContent.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoDataEntity

/**
 * Mist or fog; type is null when there is none.
 */
class Mist : YoDataEntity() {
    @JvmField
    var type: String? = null

    /**
     * Resets type to null and, through super, marks the part not provided.
     */
    override fun clear() {
        super.clear()
        type = null
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putString(map, "type", type)
    }

    override fun reflectJson(jsonObject: JsonObject?) {
        super.reflectJson(jsonObject)
        // Unlike YoString, a null type does not mark the part not provided; only the error key or
        // a missing object does that.
        type = JsonHelper.getStringOrNull(jsonObject, "type")
    }

    fun setContent(m: Mist) {
        setDataEntity(m)
        type = m.type
    }

    override fun toString(): String = type.toString()
}
