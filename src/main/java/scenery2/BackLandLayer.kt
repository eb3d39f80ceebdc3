/*
 * Back land layer at distance 300, holding a ground cover spanning 150 to 300 and a tappable trees
 * part at that same depth.
 */
package scenery2

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.GroundCover
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class BackLandLayer: LandscapePart("backLand_mc") {
    init {
        distance = 300f
        add(GroundCover(name = "ground_mc", front = 150f, back = 300f))
        add(TappableGroundPart(name = "trees_mc", distance = 300f))
    }

    companion object {

    }
}
