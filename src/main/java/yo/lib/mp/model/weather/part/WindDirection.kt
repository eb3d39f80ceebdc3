/*
 * Adds the variable flag to YoNumber and makes interpolation angular; JSON, copying and text all
 * carry the flag along with the number.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoNumber

/**
 * Wind direction in degrees; variable when the wind has no steady direction.
 */
class WindDirection : YoNumber() {
    @JvmField
    var variable = false

    override fun clear() {
        super.clear()
        variable = false
    }

    /**
     * Turns along the shorter arc, e.g. 350 to 10 passes through 0.
     */
    override fun interpolate(n2: YoNumber, phase: Float) {
        if (error != null || n2.error != null || value.isNaN() || n2.value.isNaN()) return
        // d is the signed step within -180..180; e.g. 350 to 10 gives (10-350)%360 = -340, plus
        // 360 is 20, and phase 0.5 yields (350+10)%360 = 0.
        var d = (n2.value - value) % 360f
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        // Kotlin's % keeps the dividend's sign, so adding 360 before the second modulo keeps the
        // result in 0..360; e.g. 10 to 350 at phase 1 gives -10, then 350.
        value = ((value + d * phase) % 360f + 360f) % 360f
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putBooleanIfChanged(map, "variable", variable, false)
    }

    override fun reflectJson(jsonObject: JsonObject?) {
        super.reflectJson(jsonObject)
        variable = JsonHelper.getBooleanOr(jsonObject, "variable", false)
        // A variable direction counts as provided even without a number: this clears the error
        // that YoNumber.reflectJson set for a NaN value.
        if (variable) {
            error = null
        }
    }

    fun setContent(d: WindDirection) {
        setNumber(d)
        variable = d.variable
    }

    override fun toString(): String {
        return if (variable) "variable" else super.toString()
    }
}
