package gradient

import rs.lib.mp.color.ArgbColor
import rs.lib.mp.color.ColorUtil

/** Reading gradients given as lists of colour stops ordered by position. */
object ColorStopUtil {
    /**
     * The colour and alpha of the gradient at [position], interpolated between the stops around
     * it (the end stops beyond the ends), written to [out]; null for an empty gradient.
     */
    @JvmStatic
    fun findColor(stops: List<ColorStop>, position: Float, out: ArgbColor): ArgbColor? {
        if (stops.isEmpty()) return null
        var prev: ColorStop? = null
        for (stop in stops) {
            if (position <= stop.position) {
                if (prev == null || stop.position == prev.position) {
                    out.color = stop.color
                    out.alpha = stop.alpha
                } else {
                    val t = (position - prev.position) / (stop.position - prev.position)
                    out.color = ColorUtil.interpolate(prev.color, stop.color, t)
                    out.alpha = prev.alpha + (stop.alpha - prev.alpha) * t
                }
                return out
            }
            prev = stop
        }
        val last = stops[stops.size - 1]
        out.color = last.color
        out.alpha = last.alpha
        return out
    }

    /** The gradient between [a] and [b] at [t] (0 gives a, 1 gives b), at the positions of both. */
    @JvmStatic
    fun interpolate(a: List<ColorStop>, b: List<ColorStop>, t: Float): ArrayList<ColorStop> {
        val positions = (a.map { it.position } + b.map { it.position }).distinct().sorted()
        val ca = ArgbColor()
        val cb = ArgbColor()
        val result = ArrayList<ColorStop>(positions.size)
        for (p in positions) {
            findColor(a, p, ca)
            findColor(b, p, cb)
            result.add(ColorStop(ColorUtil.interpolate(ca.color, cb.color, t), p, ca.alpha + (cb.alpha - ca.alpha) * t))
        }
        return result
    }
}
