/*
 * Pairs a float value with the YoDataEntity provided state, where NaN means no number; setValue
 * and reflectJson both keep a NaN paired with a not-provided error, and subclasses such as
 * WindDirection override interpolate.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

open class YoNumber : YoDataEntity() {
    @JvmField
    var value: Float = Float.NaN

    fun getValue(): Float = value

    fun setValue(v: Float) {
        value = v
        // Any non-NaN value clears the error, e.g. setValue(5f) makes the number provided.
        error = if (v.isNaN()) NOT_PROVIDED else null
    }

    fun isNan(): Boolean = value.isNaN()

    /**
     * Copies error and source too, unlike setValue, which derives error from the value.
     */
    fun setNumber(n: YoNumber) {
        setDataEntity(n)
        value = n.value
    }

    /**
     * Moves the value toward n2 by phase (0..1); when either end is missing the value stays.
     */
    open fun interpolate(n2: YoNumber, phase: Float) {
        if (error != null || n2.error != null || value.isNaN() || n2.value.isNaN()) return
        // Linear: value 10, n2 20 and phase 0.25 give 12.5.
        value += (n2.value - value) * phase
    }

    override fun clear() {
        super.clear()
        value = Float.NaN
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putFloat(map, "value", value)
    }

    override fun reflectJson(jsonObject: JsonObject?) {
        super.reflectJson(jsonObject)
        value = JsonHelper.getFloat(jsonObject, "value")
        // A NaN value without an error becomes not provided.
        if (value.isNaN() && error == null) {
            error = NOT_PROVIDED
        }
    }

    override fun toString(): String {
        return if (error != null) super.toString() else value.toString()
    }
}
