package rs.lib.mp.interpolator

/** The value (a Float, a colour Int or a gradient, a list of ColorStop) of an Interpolator at x. */
open class InterpolatorStop(@JvmField val x: Float, @JvmField val value: Any)
