/*
 * Resolves a visibility reading by priority: the interpolated value when provided, else the raw
 * value, else an estimate from the linked sky's precipitation, mist and clouds. If no estimate can
 * be made, the reading counts as unlimited. interpolate writes into the private interpolated
 * holder and then calls validate. validate copies the winning source into this object's own
 * distance and unlimited state.
 */
package yo.lib.mp.model.weather.part

import math.Geometry

/**
 * Visibility taken from the interpolated value if provided, else from the raw value,
 * else estimated from the sky
 */
class SmartVisibility : Visibility() {
    /**
     * Must be assigned before validate reaches the raw or estimate cases, since both read it.
     */
    lateinit var sky: WeatherSky
    @JvmField
    var raw = Visibility()
    private var interpolated: Visibility = Visibility()

    init {
        raw.clear()
        error = "notProvided"
        interpolated.clear()
    }

    /**
     * Returns NaN when the sky has an error or no rule matches. Precipitation wins over mist and
     * mist over clouds, so fog with heavy rain gives 1000.
     */
    private fun autoVisibility(): Float {
        if (sky.error != null) {
            return Float.NaN
        }
        var result = findPrecipitationVisibility()
        if (!java.lang.Float.isNaN(result)) {
            return result
        }
        result = findExplicitMistVisibility()
        if (!java.lang.Float.isNaN(result)) {
            return result
        }
        // Only mostlyCloudy (4500) and overcast (8000) yield a distance; other cloud values keep
        // the NaN left by the mist step.
        val clouds = sky.clouds.value
        if ("mostlyCloudy" == clouds) {
            result = 4500f
        } else if ("overcast" == clouds) {
            result = 8000f
        }
        return result
    }

    private fun findExplicitMistVisibility(): Float {
        val mistType = sky.mist.type ?: return Float.NaN
        // Any mist type other than fog maps to 2000, including unrecognised strings.
        return if ("fog" == mistType) 500f else 2000f
    }

    private fun findPrecipitationVisibility(): Float {
        val precipitation = sky.precipitation
        val type = precipitation.mode
        if ("no" == type) {
            return Float.NaN
        }
        val intensity = precipitation.intensity ?: return Float.NaN
        // An unknown intensity falls through to NaN, so the caller moves on to mist.
        when (intensity) {
            "light" -> return 8000f
            "regular" -> return 4000f
            "heavy" -> return 1000f
        }
        return Float.NaN
    }

    override fun clear() {
        super.clear()
        raw.clear()
        interpolated.clear()
    }

    fun interpolate(n2: SmartVisibility, fraction: Float) {
        var d1 = distance
        var d2 = n2.distance
        // When both ends are unlimited the method returns before validate, so this object's own
        // fields keep their previous values.
        if (isUnlimited && n2.isUnlimited) {
            interpolated.isUnlimited = true
            return
        }
        // Unlimited is blended as 50000; for example, unlimited to 10000 at fraction 0.25 gives
        // 50000 + 0.25 × (10000 − 50000) = 40000.
        if (isUnlimited) d1 = 50000f
        if (n2.isUnlimited) d2 = 50000f
        interpolated.distance = d1 + fraction * (d2 - d1)
        validate()
    }

    /**
     * Copies the resolved state and both sources, so the copy validates the same way as the
     * original.
     */
    fun set(visibility: SmartVisibility) {
        super.set(visibility)
        interpolated.set(visibility.interpolated)
        raw.set(visibility.raw)
    }

    fun validate() {
        if (interpolated.isProvided) {
            set(interpolated)
            return
        }
        if (raw.isProvided) {
            // Under mostly cloudy skies only the distance is taken from raw, passed through
            // Geometry.limit with 4500; a NaN raw distance becomes 4500.
            if ("mostlyCloudy" == sky.clouds.value) {
                distance = if (java.lang.Float.isNaN(raw.distance)) {
                    4500f
                } else {
                    Geometry.limit(raw.distance, 4500f)
                }
                return
            }
            set(raw)
            return
        }
        val v = autoVisibility()
        if (java.lang.Float.isNaN(v)) {
            // When no estimate is possible, the visibility is treated as unlimited.
            isUnlimited = true
            return
        }
        distance = v
    }
}
