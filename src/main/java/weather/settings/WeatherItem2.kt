package weather.settings

/**
 * A provider or station row with a title, a summary and the weather loaded for it (null while it
 * loads).
 */
open class WeatherItem2(type: ItemType, val id: String, val title: String, description: String?) : ProviderItem(type, id, description) {
    open val summary: String? get() = description?.toString()
    val name: String
        get() = title
    val isSelected: Boolean
        get() = checked
    var weather: WeatherItem? = null
        @JvmName("assignWeather")
        set

    fun setWeather(value: WeatherItem?) {
        weather = value
    }

    fun setWeatherItem(value: WeatherItem?) {
        weather = value
    }
}
