/*
 * Maps aspect ids to display labels by position: aspectIds and labels are parallel arrays, so
 * their order must match.
 */
package units

object AspectLabels {

    @JvmField
    val aspectIds = arrayOf("temperature",
            "wind_speed",
            "pressure",
            "pressureLevel",
            "distance",
            "rain_rate")

    @JvmField
    val labels = arrayOf(
        "Temperature",
        "Wind speed:",
        "Pressure",
        "Display pressure for",
        "Distance",
        "Rain/Snow rate")

    @JvmStatic
    fun getLabel(aspectId: String): String {
        // An unknown id gives index -1, so the array access below throws.
        val index = aspectIds.indexOf(aspectId)
        return labels[index]
    }
}
