package rs.lib.mp.color

import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorStop

/** An Interpolator of RGB colours (Int values), e.g. a water colour for the wind speed. */
open class ColorInterpolator(stops: Array<out InterpolatorStop>) : Interpolator(stops) {
    fun getColor(x: Float): Int = get(x) as Int
}
