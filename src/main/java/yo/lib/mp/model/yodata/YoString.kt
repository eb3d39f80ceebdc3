/*
 * Pairs a nullable string value with the YoDataEntity provided state; setString copies the value
 * together with error and source.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

open class YoString : YoDataEntity() {
    @JvmField
    var value: String? = null

    fun setString(s: YoString) {
        setDataEntity(s)
        value = s.value
    }

    override fun clear() {
        super.clear()
        value = null
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putString(map, "value", value)
    }

    override fun reflectJson(jsonObject: JsonObject?) {
        super.reflectJson(jsonObject)
        value = JsonHelper.getStringOrNull(jsonObject, "value")
        // E.g. {"source":"x"} with no value reads as not provided, while {"value":"a"} reads as
        // provided.
        if (value == null && error == null) {
            error = NOT_PROVIDED
        }
    }

    override fun toString(): String {
        return if (error != null) super.toString() else value.toString()
    }
}
