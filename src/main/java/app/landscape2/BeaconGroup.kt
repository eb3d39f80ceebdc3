/*
 * Builds seventeen non-interactive BeaconPart children, beacon1_mc through beacon17_mc, each
 * placed at the distance in the matching slot of distances; only the first one sets wantContainer.
 */
package app.landscape2

import yo.lib.mp.gl.landscape.core.LandscapePart

class BeaconGroup() : LandscapePart() {
    companion object {
        /**
         * Slot i holds the distance of beacon(i+1)_mc, so slot 11 places beacon12_mc at 200.
         */
        private val distances = floatArrayOf(20f, 20f, 50f, 50f, 50f, 50f, 20f, 20f, 50f, 50f, 50f, 200f, 200f, 200f, 200f, 200f, 200f)
    }

    init {
        for (i in distances.indices) {
            val distance = distances[i]
            val name = "beacon" + (i + 1) + "_mc"
            val part = BeaconPart(name, distance)
            if (i == 0) {
                part.wantContainer = true
            }
            part.interactive = false
            this.add(part)
        }
    }
}
