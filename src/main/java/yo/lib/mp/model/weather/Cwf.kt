package yo.lib.mp.model.weather

/**
 * Orders precipitation by how much it matters to show: its kind (none, rain, snow, hail) and its
 * intensity (light, regular, heavy).
 */
object Cwf {
    private val precipModes = listOf(null, "rain", "snow", "hail")
    private val intensities = listOf("light", "regular", "heavy")

    /**
     * Higher for the kinds that matter more; an unknown kind counts as none.
     */
    fun getPrecipPriority(mode: String?): Int = precipModes.indexOf(mode).coerceAtLeast(0)

    /**
     * Positive when a is the stronger intensity, negative when b is, 0 when they are equal; an
     * unknown intensity counts as regular.
     */
    fun compareIntensity(a: String?, b: String?): Int = rank(a) - rank(b)

    private fun rank(intensity: String?): Int = intensities.indexOf(intensity).let { if (it == -1) 1 else it }
}
