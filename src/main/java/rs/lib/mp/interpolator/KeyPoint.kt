package rs.lib.mp.interpolator

/**
 * A key point of an Interpolator2: the value y at position x.
 */
class KeyPoint(val x: Float, val y: Any)
