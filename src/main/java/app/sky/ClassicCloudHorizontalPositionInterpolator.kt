package app.sky

import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorStop

/** Share (0..1) of the horizon's shift upwards for a sun elevation in degrees. */
class ClassicCloudHorizontalPositionInterpolator : Interpolator(arrayOf(
    InterpolatorStop(-15f, 0f),
    InterpolatorStop(0f, 0.5f),
    InterpolatorStop(15f, 1f),
))
