/*
 * Holds whether a thunderstorm is present, plus an optional rate. It starts as not provided until
 * setHave, a JSON read or a copy fills it. JSON output writes "have" through putBooleanIfChanged
 * with false as the reference, and always writes the rate.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoDataEntity

class Thunderstorm: YoDataEntity() {
    private var have: Boolean = false
    var rate: Float = Float.NaN

    init {
        error = "notProvided"
    }

    override fun clear() {
        super.clear()
        have = false
        rate = Float.NaN
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putBooleanIfChanged(map, "have", have, false)
        JsonHelper.putFloat(map, "rate", rate)
    }

    override fun reflectJson(jsonObject: JsonObject?) {
        super.reflectJson(jsonObject)
        // A missing object reads as no thunderstorm, while an object without a "have" key reads as
        // present.
        have = false
        if (jsonObject != null) {
            have = JsonHelper.getBooleanOr(jsonObject, "have", true)
        }
        rate = JsonHelper.getFloat(jsonObject, "rate")
    }

    fun setContent(p: Thunderstorm) {
        super.setDataEntity(p)
        have = p.have()
        rate = p.rate
    }

    fun have(): Boolean {
        return have
    }

    fun setHave(have: Boolean) {
        // Clearing the error marks the entity provided, which WeatherSky checks before serialising
        // it.
        this.error = null
        this.have = have
    }

    override fun toString(): String {
        val s = StringBuilder()
        s.append("have=").append(have())
        // A NaN rate is left out of the text.
        if (!java.lang.Float.isNaN(rate)) {
            s.append(", rate=").append(rate)
        }
        return s.toString()
    }
}
