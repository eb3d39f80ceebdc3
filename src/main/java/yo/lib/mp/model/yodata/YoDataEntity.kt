package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * A piece of weather data read from and written to JSON. A non-null error ("notProvided" or the
 * server's own error) marks it as not provided; source names where it came from.
 */
open class YoDataEntity {
    @JvmField
    var error: String? = null
    @JvmField
    var source: String? = null

    open val isProvided: Boolean
        get() = error == null

    open fun clear() {
        error = NOT_PROVIDED
        source = null
    }

    fun setDataEntity(e: YoDataEntity) {
        error = e.error
        source = e.source
    }

    open fun fillMap(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "error", error)
        JsonHelper.putString(map, "source", source)
    }

    fun toJsonObject(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        fillMap(map)
        return JsonObject(map)
    }

    /**
     * A missing object leaves the entity not provided.
     */
    open fun reflectJson(jsonObject: JsonObject?) {
        if (jsonObject == null) {
            error = NOT_PROVIDED
            source = null
            return
        }
        error = JsonHelper.getStringOrNull(jsonObject, "error")
        source = JsonHelper.getStringOrNull(jsonObject, "source")
    }

    override fun toString(): String {
        return if (error != null) "error=$error" else "source=$source"
    }

    companion object {
        const val NOT_PROVIDED = "notProvided"
    }
}
