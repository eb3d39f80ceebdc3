package yo.lib.mp.model.weather

/**
 * How dense and how visible precipitation is drawn for each intensity ("light", "regular",
 * "heavy"); density lies within 0..1.
 */
object PrecipitationStyles {
    class RainStyle(@JvmField val density: Float, @JvmField val alpha: Float)

    @JvmField
    val RAIN: Map<String, RainStyle> = mapOf(
        "light" to RainStyle(0.25f, 0.5f),
        "regular" to RainStyle(0.5f, 0.7f),
        "heavy" to RainStyle(1f, 0.9f)
    )

    @JvmField
    val SNOW_DENSITIES: Map<String, Float> = mapOf(
        "light" to 0.25f,
        "regular" to 0.5f,
        "heavy" to 1f
    )
}
