/*
 * Stores the date through DateTimeUtil: parseDateLocal when reading and formatDateTime when
 * writing, along with the error and source from YoDataEntity.
 */
package yo.lib.mp.model.yodata

import app.time.DateTimeUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * A date in epoch millis, 0 when empty; written as an ISO date-time string.
 */
class YoDate : YoDataEntity() {
    @JvmField
    var value: Long = 0L

    override fun clear() {
        super.clear()
        value = 0L
    }

    /**
     * Copies error and source with the value, so the provided state comes across too.
     */
    fun setDate(d: YoDate) {
        setDataEntity(d)
        value = d.value
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putString(map, "value", DateTimeUtil.formatDateTime(value))
    }

    override fun reflectJson(jsonObject: JsonObject?) {
        super.reflectJson(jsonObject)
        value = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(jsonObject, "value"))
        // A parsed 0 is taken as no date, so the date counts as not provided even when the JSON
        // had no error.
        if (value == 0L && error == null) {
            error = NOT_PROVIDED
        }
    }

    override fun toString(): String {
        return if (error != null) super.toString() else DateTimeUtil.formatDateTime(value).toString()
    }
}
