package app.state2

import yo.app.R

/**
 * The weather icons of widgets and lists. The colour series holds one icon a WeatherIcon index
 * (weather_icons_color_large_00, _01, ...), so defaultIcon + index is the icon of a weather; the
 * named icons below are members of that series where WeatherIcon has the picture, and icons of
 * their own where it has not. The bright variants are drawn on bright widget themes.
 */
object WeatherIcons {
    val defaultIcon = R.drawable.weather_icons_color_large_00

    val sun = R.drawable.weather_icons_color_large_00
    val nightSky = R.drawable.weather_icons_color_large_04
    val sunLow = R.drawable.weather_icons_color_large_01
    val sunLowBright = R.drawable.weather_icons_color_bright_large_01
    val sunCloud = R.drawable.weather_icons_color_large_02
    val sunCloudBright = R.drawable.weather_icons_color_bright_large_02
    val sunRain = R.drawable.weather_icons_color_large_09
    val sunRainBright = R.drawable.weather_icons_color_bright_large_09
    val rain = R.drawable.weather_icons_color_large_10
    val rainBright = R.drawable.weather_icons_color_bright_large_10
    val snow = R.drawable.weather_icons_color_large_13
    val snowBright = R.drawable.weather_icons_color_bright_large_13

    val sunrise = R.drawable.weather_icons_sunrise
    val sunriseBright = R.drawable.weather_icons_sunrise_bright
    val windScaleFirst = R.drawable.weather_icons_wind_scale_first
    val windScaleLast = R.drawable.weather_icons_wind_scale_last
    val windScaleBright = R.drawable.weather_icons_wind_scale_bright
    val tornSail = R.drawable.weather_icons_torn_sail
    val tornSailBright = R.drawable.weather_icons_torn_sail_bright
}
