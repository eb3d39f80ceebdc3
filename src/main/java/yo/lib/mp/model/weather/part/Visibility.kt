/*
 * Stores visibility as either a distance or an unlimited flag, on top of a string value. The two
 * setters keep each other consistent and set error to "notProvided" only when there is neither a
 * distance nor the unlimited flag. Setting unlimited writes "unlimited" into value and NaN into
 * distance, but setting a distance does not rewrite value.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.yodata.YoString

open class Visibility: YoString() {
    var isUnlimited = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                super.value = "unlimited"
                distance = Float.NaN
            }
            error = null
        }
    var distance: Float = Float.NaN
        set(value) {
            // NaN never equals itself, so assigning NaN always runs the body and re-evaluates
            // error.
            if (field == value) return
            field = value
            if (!field.isNaN()) {
                isUnlimited = false
            }
            error = if (field.isNaN() and !isUnlimited) "notProvided" else null
        }

    override fun clear() {
        super.clear()
        // The order matters: resetting the flag first lets the following NaN distance leave error
        // at "notProvided".
        isUnlimited = false
        distance = Float.NaN
    }

    override fun reflectJson(jsonObject: JsonObject?) {
        super.reflectJson(jsonObject)
        distance = Float.NaN
        isUnlimited = false
        val value = value
        if (value == null) {
            error = "notProvided"
            return
        }
        if ("unlimited" == value) {
            isUnlimited = true
            return
        }
        try {
            // A string such as "NaN" parses without an exception, so the NaN check below also
            // catches it.
            distance = value.toFloat()
        } catch (e: NumberFormatException) {
            error = "notProvided"
        }
        if (distance.isNaN()) {
            error = "notProvided"
        }
    }

    override val isProvided: Boolean
        get() = "notProvided" != error

    fun resolveDistance(): Float {
        // Unlimited resolves to 50000, the same figure SmartVisibility.interpolate blends with.
        return if (isUnlimited) 50000f else distance
    }

    fun set(visibility: Visibility) {
        super.setString(visibility)
        // If the source is unlimited, the flag setter clears distance, and the NaN copied next
        // keeps error null.
        isUnlimited = visibility.isUnlimited
        distance = visibility.distance
    }
}
