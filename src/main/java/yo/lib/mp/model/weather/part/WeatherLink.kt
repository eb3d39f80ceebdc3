/*
 * Holds the url alone, with no error or source; MomentWeather writes it only while url is
 * non-null.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * The provider's page for the weather shown.
 */
class WeatherLink {
    @JvmField
    var url: String? = null

    /**
     * Overwrites url on each call, so reading again replaces any earlier url.
     */
    fun readJson(json: JsonObject?) {
        url = JsonHelper.getStringOrNull(json, "url")
    }

    fun toJsonObject(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "url", url)
        return JsonObject(map)
    }
}
