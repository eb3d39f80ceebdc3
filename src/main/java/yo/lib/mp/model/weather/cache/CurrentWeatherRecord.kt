/*
 * Holds one moment's weather for a location, request and provider as one kind of weather cache
 * record. Writing passes the map straight to the MomentWeather. Reading reports JSON that
 * unexpectedly holds intervals, notes the provider id found in the JSON, and loads the weather.
 */
package yo.lib.mp.model.weather.cache

import app.core2.CrashReporter
import json.jsonObjectOrNull
import json.jsonPrimitiveOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.weather.MomentWeather

class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String) : WeatherCacheRecord(locationId, requestId, providerId) {
    var weather: MomentWeather = MomentWeather()

    override fun createCopy(): WeatherCacheRecord {
        val copy = CurrentWeatherRecord(this.locationId, this.requestId, this.providerId)
        // Only weather is cloned; the three ids are passed to the new record as they are.
        copy.weather = this.weather.clone() as MomentWeather
        return copy
    }

    override fun toString(): String {
        return super.toString() + ": location=" + this.locationId + ", request=" + this.requestId + ", provider=" + this.providerId + ", have = " + this.weather.have
    }

    override fun writeWeatherJson(map: MutableMap<String, JsonElement>) {
        this.weather.writeJson(map)
    }

    override fun doReadWeatherJson(json: JsonObject?) {
        // A null object leaves the record as it was, so isWeatherLoaded keeps its old value.
        if (json == null) return
        var providerId: String? = null

        // Current weather is not expected to carry forecast intervals
        val intervals = json["intervals"]
        if (intervals?.jsonObjectOrNull() != null) {
            // The report is recorded but reading goes on, so such JSON still loads.
            CrashReporter.setString("requestId", this.requestId)
            CrashReporter.setString("jsonWeather", JsonHelper.encodePretty(json))
            CrashReporter.recordException(IllegalStateException("Current weather includes intervals"))
        }
        
        val providerObj = json["provider"]?.jsonObjectOrNull()
        if (providerObj != null) {
            val idPrimitive = providerObj["id"]?.jsonPrimitiveOrNull()
            providerId = idPrimitive?.content
        }
        // Assigned even when null, so a missing provider object or id clears any earlier value.
        this.sourceProviderId = providerId
        
        this.weather.readJson(json)
        this.isWeatherLoaded = true
    }

    fun getUpdateTime(): Long {
        return this.weather.updateTime.value
    }
}
