/*
 * Builds one tappable mountain part per entry in mountainDistances, named mountain1_mc upward,
 * each placed and parallaxed at its entry's distance.
 */
package scenery2

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class MountainsLayer: LandscapePart("mountains_mc") {
    init {
        // The loop counts from 1 so names start at 1, while i - 1 indexes the array; for example,
        // mountain3_mc gets 5000.
        for (i in 1..mountainDistances.size) {
            val distance = mountainDistances[i - 1]
            val mountainName = "mountain${i}_mc"
            val mountain = TappableGroundPart(name = mountainName, distance = distance)
            mountain.parallaxDistance = distance
            add(mountain)
        }
    }

    companion object {
        private var mountainDistances = floatArrayOf(1000f, 2000f, 5000f, 7000f, 10000f)
    }
}
