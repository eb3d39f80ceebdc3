package rs.lib.mp.interpolator

/** A stop of an Interpolator, under the name some callers give it. */
class InterpolatorPoint(x: Float, value: Any) : InterpolatorStop(x, value)
