/*
 * Adds a TappableGroundPart for each sign whose entry in distances is nonzero; a zero marks that
 * slot as skipped.
 */
package app.landscape2

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class SignGroup : LandscapePart() {
    companion object {
        private val distances = floatArrayOf(0f, 20f, 0f, 0f, 100f, 100f, 100f, 100f)
    }

    init {
        for (i in distances.indices) {
            val distance = distances[i]
            // Names still use i + 1, so with this table the parts are sign2_mc at 20 and sign5_mc
            // through sign8_mc at 100.
            if (distance == 0f) continue
            val name = "sign" + (i + 1) + "_mc"
            val part = TappableGroundPart(name, distance)
            this.add(part)
        }
    }
}
