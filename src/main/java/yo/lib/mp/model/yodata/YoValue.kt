package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

/**
 * A single string value written under the given key, e.g. YoValue(providerId, "id").
 */
class YoValue(@JvmField var value: String?, private val key: String) : YoDataEntity() {
    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putString(map, key, value)
    }
}
