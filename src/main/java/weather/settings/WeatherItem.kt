package weather.settings

/**
 * Weather shown beside a provider or station: the formatted temperature and the icon index
 * (an offset within the current icon set).
 */
class WeatherItem {
    @JvmField
    var text: String? = null
    @JvmField
    var icon: Int = 0

    var temperature: String?
        get() = text
        set(value) {
            text = value
        }
    val label: String?
        get() = text
    val iconRes: Int
        get() = icon
    val iconIndex: Int
        get() = icon
    val iconCode: Int
        get() = icon
}
