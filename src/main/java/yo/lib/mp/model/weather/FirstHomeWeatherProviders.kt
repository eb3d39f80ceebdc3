package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * The weather provider chosen for the first home location, used for its current weather and
 * forecast while WeatherManager.firstHomeProviderIsDefault holds.
 */
class FirstHomeWeatherProviders(private val manager: WeatherManager, private val providerId: String?) {
    fun getProvider(requestId: String): String? = providerId

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "providerId", providerId)
    }

    override fun toString(): String = "providerId=$providerId, manager=$manager"

    companion object {
        fun buildFromJson(manager: WeatherManager, json: JsonObject?): FirstHomeWeatherProviders? {
            if (json == null) return null
            return FirstHomeWeatherProviders(manager, JsonHelper.getStringOrNull(json, "providerId"))
        }
    }
}
