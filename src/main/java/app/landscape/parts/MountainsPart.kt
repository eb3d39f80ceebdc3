/*
 * Assembles the mountains layer from one ground part per entry of mountainDistances, plus a smoke
 * part added last. Child i is named mountain(i+1)_mc; for example, index 2 gives mountain3_mc,
 * which is a MountainPart, while the others are TappableGroundPart. Each child's distance also
 * becomes its parallax distance.
 */
package app.landscape.parts

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class MountainsPart : LandscapePart("mountains_mc") {
    init {
        for (i: Int in mountainDistances.indices) {
            val distance: Float = mountainDistances[i]
            val part: TappableGroundPart
            val childName: String = "mountain" + (i + 1) + "_mc"
            if (i + 1 == 3) {
                part = MountainPart(childName, distance)
            } else {
                part = TappableGroundPart(childName, distance)
            }
            if (i + 1 == 3 || i + 1 == 4) {
                part.snowInWinter = true
            } else {
                part.snowInWinter = true
            }
            part.parallaxDistance = distance
            add(part)
        }
        add(SmokePart())
    }

    companion object {
        private var mountainDistances: FloatArray = floatArrayOf(750f, 1500f, 3000f, 5000f, 7000f)
    }
}
