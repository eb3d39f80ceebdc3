/*
 * Adds the calm flag to YoNumber, reading it with a false default, writing it against false and
 * copying it along with the number.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoNumber

/**
 * Wind speed in metres per second; calm when there is no wind to speak of.
 */
class WindSpeed : YoNumber() {
    @JvmField
    var calm = false

    override fun clear() {
        super.clear()
        calm = false
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putBooleanIfChanged(map, "calm", calm, false)
    }

    override fun reflectJson(jsonObject: JsonObject?) {
        super.reflectJson(jsonObject)
        // calm is read apart from value, so a calm wind can still be not provided when its value
        // is missing.
        calm = JsonHelper.getBooleanOr(jsonObject, "calm", false)
    }

    fun setContent(s: WindSpeed) {
        setNumber(s)
        calm = s.calm
    }
}
