/*
 * Builds a fixed table of interpolator stops for the sky gradient. Each stop pairs a float key
 * with its own list of color stops placed along a 0 to 255 gradient axis. The keys rise from -15
 * to 25, so a caller can interpolate between neighbouring gradients by that key. Every call builds
 * new lists and a new array.
 */
package app.sky

import gradient.ColorStop
import rs.lib.mp.interpolator.InterpolatorStop

internal object SkyColorTable {
    /**
     * Each block resets value, starts a fresh list, adds its color stops in ascending position
     * from 0 to 255, and appends one InterpolatorStop. A new ArrayList is made for every key, so
     * no two stops share a list.
     */
    fun createInterpolators(): Array<InterpolatorStop> {
        val result = ArrayList<InterpolatorStop>()
        // Keys are written as a sum with -3f, giving -15, -8, -6 and -1 for the first four blocks,
        // then 3, 6 and 25 as plain literals.
        var value = -12 + -3f
        var list = ArrayList<ColorStop>()
        list.add(ColorStop(2585, 0f))
        list.add(ColorStop(6500, 255f))
        list.add(ColorStop(6500, 255f))
        result.add(InterpolatorStop(value, list))
        value = -5 + -3f
        list = ArrayList()
        list.add(ColorStop(2585, 0f))
        list.add(ColorStop(6495, 125f))
        list.add(ColorStop(19325, 255f))
        list.add(ColorStop(19325, 255f))
        result.add(InterpolatorStop(value, list))
        value = -3 + -3f
        list = ArrayList()
        list.add(ColorStop(332835, 0f))
        list.add(ColorStop(664385, 84f))
        list.add(ColorStop(1648734, 168f))
        list.add(ColorStop(10172215, 255f))
        result.add(InterpolatorStop(value, list))
        value = 2 + -3f
        list = ArrayList()
        list.add(ColorStop(79716, 0f))
        list.add(ColorStop(2115172, 96f))
        list.add(ColorStop(2115172, 96f))
        list.add(ColorStop(16351839, 255f))
        result.add(InterpolatorStop(value, list))
        value = 3f
        list = ArrayList()
        list.add(ColorStop(4746901, 0f))
        list.add(ColorStop(16094051, 255f))
        list.add(ColorStop(16094051, 255f))
        result.add(InterpolatorStop(value, list))
        value = 6f
        list = ArrayList()
        list.add(ColorStop(350900, 0f))
        list.add(ColorStop(8897475, 255f))
        result.add(InterpolatorStop(value, list))
        value = 25f
        list = ArrayList()
        list.add(ColorStop(420299, 0f))
        list.add(ColorStop(9492735, 255f))
        result.add(InterpolatorStop(value, list))
        // The array keeps insertion order, which is already sorted by key ascending.
        return result.toTypedArray()
    }
}
