/*
 * Groups wind speed, gust speed and direction into one entity that starts as not provided. JSON
 * reading fills speed and direction from their own objects. Gusts come from a plain "speed" number
 * inside "gusts" or, if that is absent, from the full form of that object. Output always writes
 * speed and direction but writes gusts only when provided. toString prints only provided parts,
 * and for gusts and direction only a non-NaN value.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import math.ExpFunctions
import yo.lib.mp.model.yodata.YoDataEntity

class Wind() : YoDataEntity() {
    @JvmField
    var speed: WindSpeed = WindSpeed()
    @JvmField
    var gustsSpeed: WindSpeed = WindSpeed()
    @JvmField
    var direction: WindDirection = WindDirection()

    init {
        error = "notProvided"
    }

    override fun clear() {
        super.clear()
        speed.clear()
        gustsSpeed.clear()
        direction.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putObject(map, "speed", speed.toJsonObject())
        JsonHelper.putObject(map, "direction", direction.toJsonObject())
        if (gustsSpeed.isProvided) {
            JsonHelper.putObject(map, "gusts", gustsSpeed.toJsonObject())
        }
    }

    override fun reflectJson(jsonObject: JsonObject?) {
        super.reflectJson(jsonObject)
        // A null object returns after the base read, leaving speed, gusts and direction as they
        // were.
        if (jsonObject == null) {
            return
        }
        speed.reflectJson(JsonHelper.getObject(jsonObject, "speed"))
        // Cleared first, so a missing "gusts" object leaves no gust value from an earlier read.
        gustsSpeed.clear()
        val gustsJson: JsonObject? = JsonHelper.getObject(jsonObject, "gusts")
        if (gustsJson != null) {
            val gustsSpeedValue: Float = JsonHelper.getFloat(gustsJson, "speed")
            if (!java.lang.Float.isNaN(gustsSpeedValue)) {
                // A number found here is taken directly and marked provided without further
                // parsing.
                gustsSpeed.value = gustsSpeedValue
                gustsSpeed.error = null
            } else {
                gustsSpeed.reflectJson(gustsJson)
            }
        }
        direction.reflectJson(JsonHelper.getObject(jsonObject, "direction"))
    }

    fun setContent(w: Wind) {
        super.setDataEntity(w)
        speed.setContent(w.speed)
        // Gusts are copied with setNumber, while speed and direction use setContent.
        gustsSpeed.setNumber(w.gustsSpeed)
        direction.setContent(w.direction)
    }

    override fun toString(): String {
        val s = StringBuilder()
        if (speed.isProvided) {
            s.append("speed  ").append(ExpFunctions.format(speed.value)).append("\n")
        }
        // The comparison with false fails for a null value as well as for NaN, so both are
        // skipped.
        if (gustsSpeed.isProvided && gustsSpeed.value?.let { java.lang.Float.isNaN(it) } == false) {
            s.append("gustsSpeed  ").append(ExpFunctions.format(gustsSpeed.value)).append("\n")
        }
        if (direction.isProvided && direction.value?.let { java.lang.Float.isNaN(it) } == false) {
            s.append("direction  ").append(direction).append("\n")
        }
        return s.toString()
    }
}
