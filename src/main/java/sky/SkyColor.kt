package sky

import rs.lib.mp.color.ColorUtil

/**
 * Colours derived from the sky colour.
 */
object SkyColor {
    /**
     * The sky as the water reflects it: the same hue, darker (80% of each channel).
     */
    @JvmStatic
    fun Reflection(skyColor: Int): Int = ColorUtil.scaleColor(skyColor, 0.8f)
}
