/*
 * Adds eight tappable ground parts named tree1 to tree8, each at distance 900 and snowy in winter.
 */
package app.torvelio

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class TreesLandscape : LandscapePart("trees") {
    init {
      var i = 0
      while(i < 8) {
        i++
		val name = "tree" + i
		val part = TappableGroundPart(name, 900f)
		part.snowInWinter = true
		add(part)
      }
    }

    companion object {

    }
}
