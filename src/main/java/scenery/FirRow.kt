/*
 * Adds one snow-in-winter ground part per entry of the height table, nine in all, in table order.
 */
package scenery

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class FirRow : LandscapePart() {
    init {
        var i = 0
        val n = fireHeights.size
        while (i < n) {
            val h = fireHeights[i].toFloat()
            // Incremented before naming, so entry 0 becomes "fir1" and the last entry "fir9".
            i++
            val part = TappableGroundPart("fir" + i, h)
            part.snowInWinter = true
            this.add(part)
        }
    }
    companion object {
        private var fireHeights = doubleArrayOf(1000.0, 1000.0, 1000.0, 900.0, 700.0, 700.0, 500.0, 600.0, 500.0)
    }
}
