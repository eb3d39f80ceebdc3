package rs.lib.mp.interpolator

import gradient.ColorStop
import gradient.ColorStopUtil
import rs.lib.mp.color.ColorUtil

/**
 * A piecewise linear function given by its stops, ordered by x; beyond the ends it keeps the end
 * values. Float values are interpolated as numbers, Int values as RGB colours, lists of ColorStop
 * as gradients.
 */
open class Interpolator(stops: Array<out InterpolatorStop>) {
    private val xs = FloatArray(stops.size) { stops[it].x }
    private val ys = Array<Any>(stops.size) { stops[it].value }

    fun getXVector(): FloatArray = xs

    fun getYVector(): Array<Any> = ys

    open fun get(x: Float): Any {
        val n = xs.size
        if (x <= xs[0]) return copyOf(ys[0])
        if (x >= xs[n - 1]) return copyOf(ys[n - 1])
        var i = 1
        while (xs[i] < x) i++
        val t = (x - xs[i - 1]) / (xs[i] - xs[i - 1])
        return interpolate(ys[i - 1], ys[i], t)
    }

    @Suppress("UNCHECKED_CAST")
    private fun interpolate(a: Any, b: Any, t: Float): Any = when (a) {
        is Int -> ColorUtil.interpolate(a, b as Int, t)
        is Number -> a.toFloat() + ((b as Number).toFloat() - a.toFloat()) * t
        is List<*> -> ColorStopUtil.interpolate(a as List<ColorStop>, b as List<ColorStop>, t)
        else -> a
    }

    @Suppress("UNCHECKED_CAST")
    private fun copyOf(v: Any): Any = when (v) {
        is Number -> if (v is Int) v else v.toFloat()
        is List<*> -> ArrayList((v as List<ColorStop>).map { it.copy() })
        else -> v
    }
}
