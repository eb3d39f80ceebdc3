package app.sky

import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorStop

/** Size of the sun's crown for the sun elevation in degrees: largest low over the horizon. */
class ScaleTable : Interpolator(arrayOf(
    InterpolatorStop(-1f, 1.3f),
    InterpolatorStop(5f, 1.1f),
    InterpolatorStop(30f, 0.9f),
    InterpolatorStop(90f, 0.8f),
)) {
    override fun get(x: Float): Float = super.get(x) as Float
}
