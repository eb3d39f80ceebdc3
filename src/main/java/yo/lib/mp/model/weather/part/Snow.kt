/*
 * Carries level next to the error and source that YoDataEntity handles, writing it under "level"
 * and copying it in setContent.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoDataEntity

/**
 * Snow cover; level is its depth, NaN when unknown.
 */
class Snow : YoDataEntity() {
    @JvmField
    var level = Float.NaN

    override fun clear() {
        super.clear()
        level = Float.NaN
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putFloat(map, "level", level)
    }

    override fun reflectJson(jsonObject: JsonObject?) {
        super.reflectJson(jsonObject)
        // Unlike YoNumber, a NaN level does not mark the part not provided; only the error key or
        // a missing object does that.
        level = JsonHelper.getFloat(jsonObject, "level")
    }

    fun setContent(s: Snow) {
        setDataEntity(s)
        level = s.level
    }

    override fun toString(): String = "level=$level"
}
