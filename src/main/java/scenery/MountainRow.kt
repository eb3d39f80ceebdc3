/*
 * Adds one snow-in-winter ground part per entry of the height table, four in all, in table order.
 */
package scenery

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class MountainRow : LandscapePart() {
    init {
        var i = 0
        val n = mountainHeights.size
        while (i < n) {
            val h = mountainHeights[i].toFloat()
            // Incremented before naming, so entry 0 becomes "mountain1" with height 2500.
            i++
            val part = TappableGroundPart("mountain" + i, h)
            part.snowInWinter = true
            this.add(part)
        }
    }
    companion object {
        private var mountainHeights = doubleArrayOf(2500.0, 4000.0, 6000.0, 12000.0)
    }
}
