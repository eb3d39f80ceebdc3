/*
 * Numbers weather icon frames with consecutive integer ids, maps each id to a name string, and
 * sorts ids into rain, snow and thunderstorm groups. Ids come from post-incrementing a private
 * counter in declaration order, so the names array is sized from that counter and then filled in
 * init. The precipitation helpers convert between a frame id, its base type (RAIN, SNOW or
 * THUNDERSTORM) and an intensity word ("light", "regular", "heavy"). pickFrameIndexForIntensity
 * combines these helpers to change a frame's intensity while keeping its type, and
 * computePrecipitationChanceAlpha turns a probability into an opacity.
 */
package yo.lib.mp.model.weather.icon

import app.core2.logError
import app.util2.AngleUtils

object WeatherIcon {
    /**
     * These are band endpoints for computePrecipitationChanceAlpha: a chance of 0.35 pairs with
     * alpha 0.5, and a chance of 0.8 pairs with alpha 1.0.
     */
    private const val HIGH_PRECIPITATION_CHANCE = 0.8f
    private const val HIGH_PRECIPITATION_CHANCE_ALPHA = 1.0f
    private const val LOW_PRECIPITATION_CHANCE = 0.35f
    private const val LOW_PRECIPITATION_CHANCE_ALPHA = 0.5f

    /**
     * Property initializers run in textual order, so CLEAR is 0, FAIR is 1 and so on up to BOUNDS
     * at 25, which leaves INDEX at 26. Inserting an id shifts every id after it.
     */
    private var INDEX = 0
    val CLEAR = INDEX++
    val FAIR = INDEX++
    val PARTLY_CLOUDY = INDEX++
    val MOSTLY_CLOUDY = INDEX++
    val CLEAR_NIGHT = INDEX++
    val FAIR_NIGHT = INDEX++
    val PARTLY_CLOUDY_NIGHT = INDEX++
    val MOSTLY_CLOUDY_NIGHT = INDEX++
    val OVERCAST = INDEX++
    val LIGHT_RAIN = INDEX++
    val RAIN = INDEX++
    val HEAVY_RAIN = INDEX++
    val LIGHT_SNOW = INDEX++
    val SNOW = INDEX++
    val HEAVY_SNOW = INDEX++
    val THUNDERSTORM = INDEX++

    val UNSUPPORTED = INDEX++

    // atmospheric
    val DUST = INDEX++
    val FOG = INDEX++
    val HAZE = INDEX++
    val SMOKE = INDEX++
    val THICK_MIST = INDEX++


    val PRECIPITATION_CLOUD = INDEX++
    val THUNDERSTORM_CLOUD = INDEX++


    val LOCK = INDEX++

    val BOUNDS = INDEX++
    val names: Array<String> = Array(INDEX) { "" }
    
    /**
     * This block runs after every id above is assigned, so each index is inside the 26-slot names
     * array.
     */
    init {
        names[WeatherIcon.CLEAR] = "clear"
        names[WeatherIcon.FAIR] = "fair"
        names[WeatherIcon.PARTLY_CLOUDY] = "partlyCloudy"
        names[WeatherIcon.MOSTLY_CLOUDY] = "mostlyCloudy"
        names[WeatherIcon.CLEAR_NIGHT] = "clear_night"
        names[WeatherIcon.FAIR_NIGHT] = "fair_night"
        names[WeatherIcon.PARTLY_CLOUDY_NIGHT] = "partlyCloudy_night"
        names[WeatherIcon.MOSTLY_CLOUDY_NIGHT] = "mostlyCloudy_night"
        // OVERCAST is stored under the name "cloudy".
        names[WeatherIcon.OVERCAST] = "cloudy"
        names[WeatherIcon.LIGHT_RAIN] = "lightRain"
        names[WeatherIcon.RAIN] = "rain"
        names[WeatherIcon.HEAVY_RAIN] = "heavyRain"
        names[WeatherIcon.LIGHT_SNOW] = "lightSnow"
        names[WeatherIcon.SNOW] = "snow"
        names[WeatherIcon.HEAVY_SNOW] = "heavySnow"
        names[WeatherIcon.THUNDERSTORM] = "thunderstorm"
        names[WeatherIcon.UNSUPPORTED] = "unsupported"
        names[WeatherIcon.DUST] = "dust"
        names[WeatherIcon.FOG] = "fog"
        names[WeatherIcon.HAZE] = "haze"
        names[WeatherIcon.SMOKE] = "smoke"
        names[WeatherIcon.THICK_MIST] = "thickMist"
        names[WeatherIcon.PRECIPITATION_CLOUD] = "precipitationCloud"
        names[WeatherIcon.THUNDERSTORM_CLOUD] = "thunderCloud"
        names[WeatherIcon.LOCK] = "lock"
        names[WeatherIcon.BOUNDS] = "bounds"
    }

    @JvmStatic
    fun computePrecipitationChanceAlpha(chance: Float): Float {
        // A NaN chance, meaning an unknown one, gives full opacity. Any other chance is passed to
        // AngleUtils.mapRange together with the two chance endpoints and the two alpha endpoints.
        if (chance.isNaN()) return 1f
        return AngleUtils.mapRange(chance, LOW_PRECIPITATION_CHANCE, HIGH_PRECIPITATION_CHANCE, LOW_PRECIPITATION_CHANCE_ALPHA, HIGH_PRECIPITATION_CHANCE_ALPHA)
    }

    /**
     * Only the LIGHT_ and HEAVY_ rain and snow ids give "light" or "heavy". Every other id,
     * including THUNDERSTORM and the non-precipitation ids, yields "regular".
     */
    fun findPrecipitationIntensity(frameIndex: Int): String {
        when (frameIndex) {
            LIGHT_RAIN, LIGHT_SNOW -> {
                return "light"
            }
            HEAVY_RAIN, HEAVY_SNOW -> {
                return "heavy"
            }
            else -> {
                return "regular"
            }
        }
    }

    /**
     * Any rain id collapses to RAIN and any snow id to SNOW, THUNDERSTORM maps to itself, and -1
     * marks a non-precipitation id. For example, HEAVY_SNOW (14) gives SNOW (13).
     */
    fun findPrecipitationType(frameIndex: Int): Int {
        if (isRain(frameIndex)) return RAIN
        if (isSnow(frameIndex)) return SNOW
        // The local value shadows the object property and holds the same id.
        val THUNDERSTORM = THUNDERSTORM
        if (frameIndex == THUNDERSTORM) return THUNDERSTORM
        return -1
    }

    /**
     * Rain ranks above snow (5 against 4), and thunderstorm and all other ids score 0.
     */
    fun getImportanceIndex(frameIndex: Int): Int {
        if (isRain(frameIndex)) {
            return 5
        }
        if (isSnow(frameIndex)) {
            return 4
        }
        return 0
    }

    /**
     * Non-precipitation ids are logged and returned unchanged. For example, LIGHT_RAIN with
     * "heavy" resolves to type RAIN and then to HEAVY_RAIN (11). THUNDERSTORM with "light", or any
     * unknown intensity word, falls through to return the input id.
     */
    fun pickFrameIndexForIntensity(frameIndex: Int, intensity: String): Int {
        val type = findPrecipitationType(frameIndex)
        if (type == -1) {
            logError("Not a precipitation, type=$type, frameIndex=$frameIndex")
            return frameIndex
        }
        // "regular" returns the base type, so every rain id becomes RAIN (10).
        if (intensity == "regular") return type
        if (type == RAIN) {
            if (intensity == "light") return LIGHT_RAIN
            if (intensity == "heavy") return HEAVY_RAIN
        } else if (type == SNOW) {
            if (intensity == "light") return LIGHT_SNOW
            if (intensity == "heavy") return HEAVY_SNOW
        }
        return frameIndex
    }

    @JvmStatic
    fun isPrecipitation(frameIndex: Int): Boolean {
        // This is true for exactly the ids for which findPrecipitationType does not return -1.
        return isRain(frameIndex) || isSnow(frameIndex) || frameIndex == THUNDERSTORM
    }

    fun isRain(frameIndex: Int): Boolean {
        return frameIndex == RAIN || frameIndex == LIGHT_RAIN || frameIndex == HEAVY_RAIN
    }

    private fun isSnow(frameIndex: Int): Boolean {
        return frameIndex == SNOW || frameIndex == LIGHT_SNOW || frameIndex == HEAVY_SNOW
    }

    fun getName(frameIndex: Int): String {
        // There is no range check, so an id outside 0..25 throws on the array access.
        return names[frameIndex]
    }
}
