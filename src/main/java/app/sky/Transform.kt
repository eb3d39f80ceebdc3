package app.sky

import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorStop

/** Scale of the sun's glow for the sun elevation in degrees: widest at the horizon. */
class Transform : Interpolator(arrayOf(
    InterpolatorStop(0f, 1.4f),
    InterpolatorStop(30f, 1f),
    InterpolatorStop(90f, 0.8f),
))
