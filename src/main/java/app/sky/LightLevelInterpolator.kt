package app.sky

import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorStop

/** Light level 0..1 of the moon for its elevation in degrees. */
class LightLevelInterpolator : Interpolator(arrayOf(
    InterpolatorStop(-10f, 0f),
    InterpolatorStop(0f, 0.5f),
    InterpolatorStop(10f, 1f),
))
