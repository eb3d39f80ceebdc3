/*
 * Extends a numeric reading with a pressure trend and a sea-level value. Both extras stay in step
 * with the base number through clearing, the JSON round trip, copying and toString.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoNumber

class Pressure : YoNumber() {
    @JvmField
    var trend = Float.NaN

    /**
     * Sea level atmospheric pressure.
     */
    var valueSea = Float.NaN

    override fun clear() {
        super.clear()
        trend = Float.NaN
        valueSea = Float.NaN
    }

    /**
     * The keys "trend" and "valueSea" must match the ones read in reflectJson.
     */
    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putFloat(map, "trend", trend)
        JsonHelper.putFloat(map, "valueSea", valueSea)
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        trend = JsonHelper.getFloat(json, "trend")
        valueSea = JsonHelper.getFloat(json, "valueSea")
    }

    /**
     * Copies the base number first and then both extra values.
     */
    fun setContent(p: Pressure) {
        super.setNumber(p)
        trend = p.trend
        valueSea = p.valueSea
    }

    override fun toString(): String {
        return super.toString() + ", trend  " + this.trend + ", valueSea=" + this.valueSea
    }
}
