/*
 * Maps one moment's sky state to a weather icon constant in two steps: pickWeatherId reduces a
 * MomentWeather to a string key, and convertForDayTime turns that key into a WeatherIcon value.
 * pickForDayTime chains the two steps. Night variants are chosen only for the four cloud-cover
 * keys; every other key maps to the same icon by day and by night. The class keeps no state
 * between calls.
 */
package yo.lib.mp.model.ui

import app.core2.logError
import app.core2.logWarning
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

class WeatherIconPicker {
    fun dispose() {
    }

    fun pickForDayTime(w: MomentWeather?, isNight: Boolean): Int {
        val key = pickWeatherId(w)
        return convertForDayTime(key, isNight)
    }

    fun convertForDayTime(key: String?, isNight: Boolean): Int {
        // -1 is returned only for a null key, which comes from missing weather or weather without
        // data; any key not listed below falls through to UNSUPPORTED.
        var result = -1
        if (key == null) {
            return result
        }
        if ("clear" == key) {
            result = if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR
        } else if ("fair" == key) {
            result = if (isNight) WeatherIcon.FAIR_NIGHT else WeatherIcon.FAIR
        } else if ("partlyCloudy" == key) {
            result = if (isNight) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY
        } else if ("mostlyCloudy" == key) {
            result = if (isNight) WeatherIcon.MOSTLY_CLOUDY_NIGHT else WeatherIcon.MOSTLY_CLOUDY
        } else if ("cloudy" == key) {
            result = WeatherIcon.OVERCAST
        } else if ("mist" == key) {
            result = WeatherIcon.FOG
        } else if ("thickMist" == key) {
            result = WeatherIcon.THICK_MIST
        } else if ("thunderstorm" == key) {
            result = WeatherIcon.THUNDERSTORM
        } else if ("lightRain" == key) {
            result = WeatherIcon.LIGHT_RAIN
        } else if ("rain" == key) {
            result = WeatherIcon.RAIN
        } else if ("heavyRain" == key) {
            result = WeatherIcon.HEAVY_RAIN
        } else if ("lightSnow" == key) {
            result = WeatherIcon.LIGHT_SNOW
        } else if ("snow" == key) {
            result = WeatherIcon.SNOW
        } else if ("heavySnow" == key) {
            result = WeatherIcon.HEAVY_SNOW
        } else if ("unsupported" == key) {
            result = WeatherIcon.UNSUPPORTED
        } else {
            result = WeatherIcon.UNSUPPORTED
        }
        return result
    }

    fun pickWeatherId(w: MomentWeather?): String? {
        if (w == null || !w.have) return null
        val clouds = w.sky.clouds.value
        val precipMode = w.sky.precipitation.mode
        val mistType = w.sky.mist.type
        // The checks run in priority order: thunderstorm beats any precipitation, rain, hail and
        // snow beat mist, mist beats low visibility, and cloud cover counts only when the
        // precipitation mode is null or "no".
        if (w.sky.thunderstorm.have()) {
            return "thunderstorm"
        }
        var key = "unsupported"
        // Hail uses the rain icons. An intensity of "unknown" maps to the regular rain key, and
        // any other unrecognized or null intensity gives "unsupported".
        if ("rain" == precipMode || "hail" == precipMode) {
            val rainIntensity = w.sky.precipitation.intensity
            key = when {
                "light" == rainIntensity -> "lightRain"
                "regular" == rainIntensity || "unknown" == rainIntensity -> "rain"
                else -> if ("heavy" == rainIntensity) {
                    "heavyRain"
                } else {
                    if (rainIntensity == null) {
                        logWarning("SkyBitmapPicker, rain intensity missing")
                    }
                    "unsupported"
                }
            }
        } else if ("snow" == precipMode) {
            val snowIntensity = w.sky.precipitation.intensity
            // Follows the same intensity mapping as rain: light, regular or unknown, heavy, and
            // anything else gives "unsupported".
            key = when {
                "light" == snowIntensity -> "lightSnow"
                "regular" == snowIntensity || "unknown" == snowIntensity -> "snow"
                else -> if ("heavy" == snowIntensity) {
                    "heavySnow"
                } else {
                    if (snowIntensity == null) {
                        logWarning("SkyBitmapPicker, rain intensity missing")
                    }
                    "unsupported"
                }
            }
        } else if (mistType != null) {
            key = "mist"
        } else if (w.visibility.raw.distance.let { !it.isNaN() && it < 1000f }) {
            key = "thickMist"
        } else if (precipMode == null || "no" == precipMode) {
            if ("clear" == clouds) {
                key = "clear"
            } else if ("fair" == clouds) {
                key = "fair"
            } else {
                // "overcast" becomes the "cloudy" key, which later maps to the OVERCAST icon. A
                // clouds value outside the listed ones, including null, keeps "unsupported".
                when (clouds) {
                    "partlyCloudy" -> key = "partlyCloudy"
                    "mostlyCloudy" -> key = "mostlyCloudy"
                    "overcast" -> key = "cloudy"
                }
            }
        } else {
            // Reached only for a non-null precipitation mode other than rain, hail, snow or "no".
            logError("WeatherIconPicker, precipMode missing")
            key = "unsupported"
        }
        return key
    }

    companion object {
        const val INDEX_LOCK = 22
    }
}
