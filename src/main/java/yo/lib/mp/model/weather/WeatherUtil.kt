/*
 * Turns a MomentWeather snapshot into localized display strings for weather labels. Most
 * formatters check the weather's have flag and the field's error, and some also check isExpired.
 * If a check fails they fall back to a "?" text; otherwise the number goes through UnitSystems
 * with the current unit system, and a degree sign or unit postfix is appended. A NaN that arrives
 * without an error is reported to CrashReporter with the weather dump before falling back. The
 * update-time helpers share getWeatherAgeSec and a 60-second just-now threshold, and rain rates
 * map to three named intensities that compareIntensity can order.
 */
package yo.lib.mp.model.weather

import app.core2.CrashReporter
import app.core2.logError
import app.time.DateTimeUtil
import app.time.TimeText
import units.UnitSystems
import units.Units
import math.ExpFunctions
import i18n.Strings
import kotlin.math.abs
import kotlin.math.floor
import yo.lib.mp.model.yodata.YoDataEntity
import yo.lib.mp.model.yodata.YoNumber

object WeatherUtil {
    /**
     * Width of one of sixteen compass points (360 / 16); the eight-point mode steps by the same
     * width but skips every other sector.
     */
    private const val WIND_SECTOR_DEGREES = 22.5f

    /**
     * Despite the name, pressure and wind speed also return this for unknown values.
     */
    const val TEMPERATURE_UNKNOWN = "?"

    /**
     * Format weather description text. Use localized string.
     */
    @JvmStatic
    fun formatDescription(weather: MomentWeather): String {
        val description = weather.sky.description
        var result: String
        // A missing or errored description still yields the localized title followed by "?", never
        // an empty string.
        if (description.error != null || !weather.have) {
            result = Strings.get("Description") + " ?"
        } else {
            // With have set and no error, a null value breaks an invariant and throws rather than
            // showing blank text.
            result = description.value ?: throw IllegalStateException("param.value is null")
            // Texts flagged noTranslate are shown verbatim; otherwise a SkyDescriptionLocale match
            // replaces the text, and the raw text stays when there is no match.
            if (!description.noTranslate) {
                SkyDescriptionLocale.get(result)?.let {
                    result = it
                }
            }
        }
        return result
    }

    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String {
        val dewPoint = weather.dewPoint
        var result = Strings.get("Dew point")
        // Dew point also hides when the weather is expired, unlike feels-like and humidity, which
        // check only have and the error.
        if (dewPoint.error != null || !weather.have || weather.isExpired) {
            result += " ?"
        } else {
            // The units flag is false, so no unit name is added and only a bare degree sign is
            // appended.
            val temperature = UnitSystems.formatValue("temperature", dewPoint.value, false) + "\u00B0"
            result += " $temperature"
        }

        return result
    }

    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String {
        var result = Strings.get("Feels like") + " "
        val feelsLikeTemperature = weather.feelsLikeTemperature
        // NaN is treated like an error here and is not reported, unlike humidity.
        if (feelsLikeTemperature.error != null || !weather.have || feelsLikeTemperature.value.isNaN()) {
            result += "?"
        } else {
            val temperature = UnitSystems.formatValue("temperature", feelsLikeTemperature.value, false) + "\u00B0"
            result += temperature
        }
        return result
    }

    @JvmStatic
    fun formatForecastProvider(providerId: String): String {
        var result = ""
        // Any id other than these four gives an empty string.
        if (providerId == "yrno") result = Strings.format("Forecast from {0}", "MET Norway")
        if (providerId == "nws") result = Strings.format("Forecast from {0}", "NWS")
        if (providerId == "owm") result = Strings.format("Forecast from {0}", "OWM")
        if (providerId == "foreca") result = Strings.format("Forecast from {0}", "Foreca")
        return result
    }

    /** A value that the provider does not give at all is left out rather than shown as an error. */
    @JvmStatic
    fun shouldHideError(error: String): Boolean = error == YoDataEntity.NOT_PROVIDED

    /** The title of a value that failed, with "?" for the value, e.g. "Pressure ?". */
    @JvmStatic
    fun formatError(title: String, @Suppress("UNUSED_PARAMETER") error: String): String = "$title ?"

    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String {
        var result = Strings.get("Humidity") + " "
        val humidity = weather.humidity
        val humidityPercent =
            if (humidity.error != null || !weather.have) {
                "?"
            } else {
                if (humidity.value.isNaN()) {
                    // A NaN with no error is unexpected, so the weather dump is attached, a
                    // non-fatal exception is recorded, and "?" is shown.
                    CrashReporter.setString("weather", weather.toString())
                    CrashReporter.recordException(IllegalStateException("Humidity is null"))
                    "?"
                } else {
                    // Humidity is held as a fraction and is multiplied by 100 before rounding, so
                    // 0.63 becomes "63%".
                    ExpFunctions.roundToInt(humidity.value * 100).toString() + "%"
                }
            }
        result += humidityPercent
        return result
    }

    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String {
        val pressure = weather.pressure

        var pressureValue = pressure.value
        // The station-level value is validated first, even when sea level is wanted; a NaN here is
        // reported and ends the call.
        if (pressureValue.isNaN()) {
            CrashReporter.setString("weather", weather.toString())
            CrashReporter.setString("wind", pressure.toString())
            CrashReporter.recordException(IllegalStateException("pressure.value is NaN, but no error"))
            return TEMPERATURE_UNKNOWN
        }
        // When the unit system asks for sea-level pressure, valueSea is used instead, and its NaN
        // returns "?" without any report.
        if (UnitSystems.getCurrent().pressureLevel == "sea") {
            pressureValue = pressure.valueSea
            if (pressureValue.isNaN()) {
                return TEMPERATURE_UNKNOWN
            }
        }
        return UnitSystems.formatValue("pressure", pressureValue, true)
    }

    @JvmStatic
    fun formatShorterWindDirection(weather: MomentWeather): String {
        val wind = weather.wind
        if (!weather.have || weather.isExpired || wind.error != null) return ""

        val direction = wind.direction
        // Unlike formatWindDirection(weather), a variable wind gives empty text rather than
        // "Variable".
        if (direction.variable) {
            return ""
        }
        // singleLetter true and seasons false give eight-point abbreviations such as "NE", with no
        // separator.
        return formatWindDirection(direction.value, true, false)
    }

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, units: Boolean, zero: Boolean = false): String = formatTemperature(weather, weather.temperature, units, zero)

    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, nowcastEnabled: Boolean): String {
        // A just-now time reads as "head: Just now"; any other age follows the title after a
        // space.
        val head = formatUpdateTimeTitle(weather, nowcastEnabled)
        val time = weather.updateTime.value
        val whenText = formatUpdateTimeWhen(time)
        val finalText =
            if (isUpdatedJustNow(time)) {
                "$head: $whenText"
            } else {
                "$head $whenText"
            }
        return finalText
    }

    @JvmStatic
    fun formatUpdateTimeTitle(weather: MomentWeather, nowcastEnabled: Boolean): String =
        when (weather.source) {
            "current" -> if (weather.stationId == null || weather.isSubstituted) Strings.get("Updated") else Strings.get("Observed")
            "nowcasting" -> if (nowcastEnabled) Strings.get("Updated") else Strings.get("Updated")
            "forecast" -> Strings.get("Forecast issued")
            else -> Strings.get("Updated")
        }

    @JvmStatic
    fun formatUpdateTimeWhen(
        time: Long
    ): String {
        var result = "?"
        val age = getWeatherAgeSec(time)
        // An empty time leaves the result as "?".
        if (!DateTimeUtil.isEmpty(time) && age != -1L) {
            result = TimeText.formatTimeAgo(age.toFloat())
            // An age of up to 60 seconds replaces the time-ago text with "Just now".
            if (isUpdatedJustNow(time)) {
                result = Strings.get("Just now")
            }
        }
        return result
    }

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        var result = Strings.get("Visibility")

        val visibility = weather.visibility.raw
        var visibilityText =
            if (visibility.error != null || !weather.have) {
                // This branch returns from the whole function, so visibilityText only ever holds
                // the unlimited text or the distance text.
                result += " ?"
                return result
            } else {
                if (visibility.isUnlimited) {
                    Strings.get("Unlimited")
                } else {
                    val value = visibility.distance
                    var unit = UnitSystems.getCurrent().getUnit("distance")
                    // Below 2000 the display switches to the smaller unit of the same system, so
                    // 1500 under km shows in m and under mile in foot; any other unit is kept.
                    if (value < 2000) {
                        when (unit) {
                            "mile" -> unit = "foot"
                            "km" -> unit = "m"
                        }
                    }
                    UnitSystems.formatValue("distance", value, true, unit)

                }

            }
        result += " $visibilityText"
        return result
    }

    @JvmStatic
    fun formatWindDirection(weather: MomentWeather): String {
        val wind = weather.wind

        if (!weather.have || weather.isExpired || wind.error != null) return ""

        val direction = wind.direction
        if (direction.variable) {
            return Strings.get("Variable")
        }
        return formatWindDirection(direction.value, true, false)
    }

    @JvmStatic
    fun formatWindSpeed(weather: MomentWeather): String {
        val wind = weather.wind
        val maxWindValue = wind.speed.value
        // The checks run in order: the whole weather, then the speed's own error, then an
        // unexpected NaN, which is reported.
        if (!weather.have || weather.isExpired || wind.error != null) return TEMPERATURE_UNKNOWN
        if (wind.speed.error != null) return TEMPERATURE_UNKNOWN
        if (wind.speed.value.isNaN()) {
            CrashReporter.setString("weather", weather.toString())
            CrashReporter.setString("wind", wind.toString())
            CrashReporter.recordException(IllegalStateException("wind.speed.value is NaN, but no error"))
            return TEMPERATURE_UNKNOWN
        }
        // The calm flag takes priority over the numeric speed.
        if (wind.speed.calm) {
            return Strings.get("Calm")
        }

        var result = UnitSystems.formatValue("wind_speed", abs(maxWindValue), false)
        val gustsSpeed = wind.gustsSpeed.value
        // Gusts are appended as a range only when they differ from the speed by more than 0.01 and
        // still differ after formatting, so speed 5 with gusts 9 gives "5-9" plus the postfix; if
        // both format to the same text, only one number shows.
        if (!gustsSpeed.isNaN() && abs(abs(maxWindValue) - abs(gustsSpeed)) > 0.01) {
            val gusts = UnitSystems.formatValue("wind_speed", abs(gustsSpeed), false)
            if (gusts != result) result = "$result-$gusts"
        }
        // A unit system with no wind_speed unit throws here.
        val unit = UnitSystems.getCurrent().getUnit("wind_speed")
            ?: throw IllegalStateException("Required value was null.")
        return result + " " + Units.getPostfix(unit)
    }

    /**
     * Returns weather age in seconds or -1.
     */
    @JvmStatic
    fun getWeatherAgeSec(weather: MomentWeather): Long {
        val moment: Long = weather.updateTime.value
        // An update time of zero means it was never set and gives -1; any other time goes to the
        // clamped overload, which returns 0 for times in the future.
        if (moment == 0L) return -1L
        return getWeatherAgeSec(moment)
    }

    /**
     * precipitation rate 'r' to intensity text conversion
     */
    @JvmStatic
    fun mapRainRateToIntensity(r: Float?): String? {
        // A null rate throws, while a NaN rate means no data and gives null.
        var r = r
            ?: throw IllegalStateException("Required value was null.")
        if (r.isNaN()) return null
        // A negative rate is logged and treated as zero, so it also returns null.
        if (r < 0) {
            logError("rate < 0")
            r = 0f
        }
        if (r == 0f) return null
        // The thresholds are inclusive: 0.5 and 1 give light, values above 1 up to 4 give regular,
        // and anything above 4 gives heavy.
        if (r <= 1) return "light"
        return if (r <= 4) "regular" else "heavy"
    }

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, tem: YoNumber, units: Boolean, zero: Boolean): String {
        // The weather-wide have and expired checks apply together with the given field's own
        // error, so any temperature YoNumber of this weather can be passed.
        if (!weather.have || weather.isExpired || tem.error != null) return TEMPERATURE_UNKNOWN

        return formatTemperature(tem.value, units, zero)
    }

    @JvmStatic
    fun getWeatherAgeSec(moment: Long): Long {
        // The millisecond difference is divided by 1000 and floored, so 59999 ms ago gives 59 s; a
        // moment in the future gives 0.
        val age = floor(((DateTimeUtil.now() - moment) / 1000f).toDouble()).toLong()
        if (age < 0) return 0
        return age
    }

    @JvmStatic
    fun formatTemperature(f: Float, units: Boolean, zero: Boolean): String {
        // The degree sign is added when zero is set or the unit system does not hide it; with
        // units set, the unit postfix replaces it entirely.
        var s = if (zero || !UnitSystems.getCurrent().hideDegreeSign()) "\u00B0" else ""
        if (units) {
            val unit = UnitSystems.getCurrent().getUnit("temperature")
                ?: throw IllegalStateException("Required value was null.")
            s = Units.getPostfix(unit)
        }
        return UnitSystems.formatValue("temperature", f, false) + s
    }

    /**
     * Returns N, NE, E, etc.
     * @param n direction in degrees
     * @param singleLetter if true 'N', 'S' will be returned instead of North or South or if false 'North-West' or 'NW' will be returned.
     */
    @JvmStatic
    fun formatWindDirection(n: Float, singleLetter: Boolean, seasons: Boolean): String {
        // NaN gives an empty string before any localized text is read.
        if (n.isNaN()) return ""
        val language = Strings.getLocale()
            ?: throw IllegalStateException("Required value was null.")
        val languageCode: String = Strings.getLanguage(language)
        var N: String = Strings.get("North")
        if (singleLetter) {
            // Single-letter mode takes the first character of the localized word; a few languages
            // use fixed override strings instead.
            N = N.substring(0, 1)
            if (languageCode == "pl") {
                N = "N"
            } else if (languageCode == "uk") {
                N = "Пн"
            }
        }
        var S: String = Strings.get("South")
        if (singleLetter) {
            S = S.substring(0, 1)
            if (languageCode == "pl") {
                S = "S"
            } else if (languageCode == "uk") {
                S = "Пд"
            }
        }
        var W: String = Strings.get("West")
        if (singleLetter) {
            W = W.substring(0, 1)
            if (languageCode == "pl") {
                W = "W"
            } else if (languageCode == "hu") W = "NY"
        }
        var E: String = Strings.get("East")
        if (singleLetter) {
            if (languageCode == "pl") {
                E = "E"
            }
            // The Polish override is applied before the substring here, and taking the first
            // character of "E" leaves it unchanged.
            E = E.substring(0, 1)
        }
        // Half a sector, 11.25 for sixteen points and 22.5 for eight, so each direction is centred
        // on its exact bearing.
        var sector: Float = if (seasons) WIND_SECTOR_DEGREES / 2 else WIND_SECTOR_DEGREES
        // Long names are joined with "-", as in "North-East"; single letters are joined with
        // nothing, as in "NE".
        var sep = ""
        if (!singleLetter) {
            sep = "-"
        }
        // Bearings within half a sector either side of north map to N, so 0, 5 and 355 all give N.
        // The 360 - sector test covers the wrap past 359.
        if (n < sector || n > 360 - sector) return N
        // Each step moves the upper bound one 22.5 degree sector further clockwise
        sector += WIND_SECTOR_DEGREES
        // With seasons, bounds run 33.75, 56.25, 78.75 and so on, alternating three-part points
        // such as N-N-E with the main points, so 30 gives N-N-E. Without seasons these tests are
        // skipped and the main bounds are 67.5, 112.5 and so on, so 100 passes 67.5 and then gives
        // E below 112.5.
        if (seasons && n < sector) return N + sep + N + sep + E
        sector += WIND_SECTOR_DEGREES
        if (n < sector) return N + sep + E
        sector += WIND_SECTOR_DEGREES
        if (seasons && n < sector) return E + sep + N + sep + E
        sector += WIND_SECTOR_DEGREES
        if (n < sector) return E
        sector += WIND_SECTOR_DEGREES
        if (seasons && n < sector) return E + sep + S + sep + E
        sector += WIND_SECTOR_DEGREES
        if (n < sector) return S + sep + E
        sector += WIND_SECTOR_DEGREES
        if (seasons && n < sector) return S + sep + S + sep + E
        sector += WIND_SECTOR_DEGREES
        if (n < sector) return S
        sector += WIND_SECTOR_DEGREES
        if (seasons && n < sector) return S + sep + S + sep + W
        sector += WIND_SECTOR_DEGREES
        if (n < sector) return S + sep + W
        sector += WIND_SECTOR_DEGREES
        if (seasons && n < sector) return W + sep + S + sep + W
        sector += WIND_SECTOR_DEGREES
        if (n < sector) return W
        sector += WIND_SECTOR_DEGREES
        if (seasons && n < sector) return W + sep + N + sep + W
        sector += WIND_SECTOR_DEGREES
        if (n < sector) return N + sep + W
        sector += WIND_SECTOR_DEGREES
        if (seasons && n < sector) return N + sep + N + sep + W
        sector += WIND_SECTOR_DEGREES
        // Reached only by the bearing exactly at 360 - sector, such as 337.5 in eight-point mode,
        // which neither the top test nor the NW bound catches; negative inputs and inputs above
        // 360 already returned N at the top.
        if (n < sector) return N
        logError("WindArrow, text not found for direction")
        return ""
    }

    @JvmStatic
    fun compareIntensity(r1: String?, r2: String?): Int = getIntensityInt(r1) - getIntensityInt(r2)

    @JvmStatic
    fun isUpdatedJustNow(moment: Long): Boolean {
        // The bound is inclusive, so exactly 60 whole seconds still counts, and future times count
        // as well because the age clamps to 0.
        return getWeatherAgeSec(moment) <= 60L
    }

    private fun getIntensityInt(r: String?): Int =
        when (r) {
            "light" -> 1
            "regular" -> 2
            "heavy" -> 3
            else -> 0
        }
}
