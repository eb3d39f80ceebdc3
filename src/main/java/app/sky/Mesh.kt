package app.sky

import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorStop

/** Alpha 0..1 of the sun's glow for the sun elevation in degrees: strongest low over the horizon. */
class Mesh : Interpolator(arrayOf(
    InterpolatorStop(-2f, 0f),
    InterpolatorStop(2f, 1f),
    InterpolatorStop(20f, 0.6f),
    InterpolatorStop(60f, 0.3f),
))
