/*
 * Builds the text that labels a location's weather sources. A set station takes the place of the
 * current provider's name. buildLabel joins that part with the forecast provider as "current /
 * forecast".
 */
package app.providers

import android.text.SpannableStringBuilder
import app.display.formatStationLabel
import i18n.Strings
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.weather.WeatherManager

class LocationLabelBuilder(private val location: LocationInfo) {
    private fun resolveProviderName(id: String?): String {
        // A null id gives the localized "Default". An id the manager has no name for gives an
        // empty string.
        return if (id == null) Strings.localize("Default") else WeatherManager.getProviderName(id) ?: ""
    }

    fun buildStationLabel(): CharSequence {
        val sb = SpannableStringBuilder()
        val id = location.getProviderId("current")
        val station = location.stationInfo
        if (station != null) {
            sb.append(formatStationLabel(station))
        } else {
            sb.append(resolveProviderName(id))
        }
        return sb
    }

    fun buildLabel(): CharSequence {
        val sb = SpannableStringBuilder()
        val currentId = location.getProviderId("current")
        val forecastId = location.getProviderId("forecast")
        // "Default" appears alone only when all three sources are unset. With current null,
        // forecast "x" and no station, the result is "Default / <name of x>".
        if (currentId == null && forecastId == null && location.stationInfo == null) {
            sb.append(Strings.localize("Default"))
        } else {
            sb.append(buildStationLabel())
            sb.append(" / ")
            sb.append(resolveProviderName(forecastId))
        }

        return sb
    }
}
