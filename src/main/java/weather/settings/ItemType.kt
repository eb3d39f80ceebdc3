package weather.settings

/**
 * Type of a row in the weather-provider and station lists; the adapters use the ordinal as the
 * view type.
 */
enum class ItemType {
    TYPE_HEADER,
    TYPE_PROVIDER,
    TYPE_STATION,
    TYPE_LOADING,
    TYPE_ERROR,
    TYPE_ADD_CUSTOM_WEATHER_STATION,
}
