package app.sky

import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorStop

/** The colour of the ambient light (RGB) for a sun elevation in degrees. */
class AmbientColorInterpolator : Interpolator(arrayOf(
    InterpolatorStop(-12f, 0x20283c),
    InterpolatorStop(-4f, 0x6a6a88),
    InterpolatorStop(0f, 0xe0a070),
    InterpolatorStop(6f, 0xf0e0d0),
    InterpolatorStop(20f, 0xffffff),
))
