/*
 * Holds a forecast's precipitation: a mode string, an intensity word, probability, rate, daily
 * total, an optional density and nested snow details. fillMap and reflectJson convert it to and
 * from a JSON map, and setContent copies another instance. resolveDensity turns mode and intensity
 * into a density through the PrecipitationStyles tables. It falls back to 0.5, reporting to
 * CrashReporter, when a table lacks the intensity.
 */
package yo.lib.mp.model.weather.part

import app.core2.CrashReporter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.weather.PrecipitationStyles
import yo.lib.mp.model.yodata.YoDataEntity

class Precipitation : YoDataEntity() {
    @JvmField
    var mode: String? = null
    @JvmField
    var intensity: String? = null

    @JvmField
    var probability = Float.NaN
    @JvmField
    var rate = 0f

    /**
     * setContent copies this only when the source value is a number, so a NaN source keeps the
     * current total.
     */
    private var dailyTotal = 0f
    @JvmField
    var snow = Snow()
    /**
     * A value outside [0,1] is reported and then rejected with an exception. NaN passes because
     * comparisons with NaN are false.
     */
    var density = Float.NaN
        set(value) {
            if (value < 0 || value > 1) {
                CrashReporter.setFloat("value", value)
                throw IllegalStateException("density must be within [0..1] range")
            }
            field = value
        }

    init {
        // The entity counts as missing until filled.
        error = "notProvided"
    }

    override fun clear() {
        super.clear()
        mode = null
        probability = Float.NaN
        intensity = null
        rate = Float.NaN
        dailyTotal = Float.NaN
        density = Float.NaN
        snow.clear()
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        JsonHelper.putString(map, "mode", mode)
        JsonHelper.putFloat(map, "probability", probability)
        JsonHelper.putString(map, "intensity", intensity)
        JsonHelper.putFloat(map, "rate", rate)
        JsonHelper.putFloat(map, "daily_total", dailyTotal)
        // Snow is written only when it is provided and its level is a number.
        if (snow.isProvided && !snow.level.isNaN()) {
            JsonHelper.putObject(map, "snow", snow.toJsonObject())
        }
    }

    /**
     * This is true for any mode except null and "no", including unrecognised modes.
     */
    fun have(): Boolean {
        return mode != null && mode != "no"
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        mode = json?.let { JsonHelper.getStringOrNull(it, "mode") }
        probability = JsonHelper.getFloat(json, "probability")
        // A null json gives a null mode but a "regular" intensity. With json present, a missing
        // key gives a null intensity. Density is neither read nor written in JSON.
        intensity = if (json != null) JsonHelper.getStringOrNull(json, "intensity") else "regular"
        rate = JsonHelper.getFloat(json, "rate")
        dailyTotal = JsonHelper.getFloat(json, "daily_total")
        snow.reflectJson(JsonHelper.getObject(json, "snow"))
    }

    /**
     * The checks run in order. "no" gives 0, an explicit density wins, and a null intensity gives
     * 0.5. Rain then reads its style's density, while snow and hail read the snow table. For
     * example, mode "hail" with intensity "heavy" returns SNOW_DENSITIES["heavy"], or 0.5 with a
     * report if that key is absent.
     */
    fun resolveDensity(): Float {
        if (mode == "no") return 0f
        if (!density.isNaN()) return density
        val intensity = intensity ?: return 0.5f
        if (isRain()) {
            val style = PrecipitationStyles.RAIN[intensity]
            if (style == null) {
                CrashReporter.recordException(IllegalStateException("Rain style not found, intensity=$intensity"))
                return 0.5f
            }
            return style.density
        }
        if (isSnow() || isHail) {
            val value = PrecipitationStyles.SNOW_DENSITIES[intensity]
            if (value == null) {
                CrashReporter.recordException(IllegalStateException("Snow density not found, intensity=$intensity"))
                return 0.5f
            }
            return value
        }
        CrashReporter.recordException(IllegalStateException("Unexpected precipitation, mode=$mode"))
        return 0.5f
    }

    fun setContent(p: Precipitation) {
        super.setDataEntity(p)
        mode = p.mode
        probability = if (!p.probability.isNaN()) p.probability else Float.NaN
        // Defaults to "regular" unless the source has an intensity.
        intensity = "regular" //default intensity
        val intensity1 = p.intensity
        if (intensity1 != null) {
            intensity = intensity1
        }
        rate = 0f
        if (!p.rate.isNaN()) {
            rate = p.rate
        }
        // Density goes through the range-checking setter.
        density = p.density
        if (!p.dailyTotal.isNaN()) {
            dailyTotal = p.dailyTotal
        }
        snow.setContent(p.snow)
    }

    /**
     * NaN fields are omitted, and snow is listed only when provided.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("mode").append("  ").append(mode).append("\n")
        if (!probability.isNaN()) {
            builder.append("probability").append("  ").append(probability).append("\n")
        }
        val intensity1 = intensity
        if (intensity1 != null) {
            builder.append("intensity").append("  ").append(intensity1).append("\n")
        }
        if (!rate.isNaN()) {
            builder.append("rate").append("  ").append(rate).append("\n")
        }
        if (!dailyTotal.isNaN()) {
            builder.append("dailyTotal").append("  ").append(dailyTotal).append("\n")
        }
        if (!density.isNaN()) {
            builder.append("density").append("  ").append(density).append("\n")
        }
        if (snow.isProvided) {
            builder.append("snow").append("  ").append(snow.toString())
        }
        return builder.toString()
    }

    /**
     * Hail counts as precipitation and uses the snow density table.
     */
    val isHail get() = mode == "hail"

    fun isPrecipitation(): Boolean {
        return isRain() || isSnow() || isHail
    }

    fun isRain(): Boolean {
        return mode == "rain"
    }

    fun isSnow(): Boolean {
        return mode == "snow"
    }
}
