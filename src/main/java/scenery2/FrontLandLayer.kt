/*
 * Front land layer at distance 250: a ground cover from 10 to 250 and a tappable agava part at 10,
 * given parallax distances of 250 and 200.
 */
package scenery2

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundCover
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class FrontLandLayer: LandscapePart("frontLand_mc") {

    override fun doAttach() {
    }

    init {
        distance = 250f
        var child: LandscapePart = GroundCover(name = "ground_mc", front = 10f, back = 250f)
        child.parallaxDistance = 250f
        add(child)
        child = TappableGroundPart(name = "agava_mc", distance = 10f)
        child.parallaxDistance = 200f
        add(child)
    }

    companion object {

    }
}
