package app.weatheritem

import app.state2.WeatherIcons
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * One weather the user can report (an id of UserWeather: clear, partlyCloudy, overcast, rain,
 * snow, thunderstorm), with its label and icon; clear and partly cloudy show their night icons
 * while it is night at the home location.
 */
class WeatherItem(val id: String) {
    val label: String
        get() = UserWeather.getDescriptionForId(id) ?: id
    var selected = false
    private var explicitIcon = 0
    private var night = false

    val icon: Int
        get() = if (explicitIcon != 0) explicitIcon else WeatherIcons.defaultIcon + iconIndex()

    fun setIcon(resId: Int) {
        explicitIcon = resId
    }

    fun setNearby(isNight: Boolean) {
        night = isNight
    }

    private fun iconIndex(): Int = when (id) {
        "clear" -> if (night) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR
        "partlyCloudy" -> if (night) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY
        "overcast" -> WeatherIcon.OVERCAST
        "rain" -> WeatherIcon.RAIN
        "snow" -> WeatherIcon.SNOW
        "thunderstorm" -> WeatherIcon.THUNDERSTORM
        else -> WeatherIcon.UNSUPPORTED
    }
}
