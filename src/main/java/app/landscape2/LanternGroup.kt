/*
 * Adds five Lantern parts, lantern1_mc to lantern5_mc, all at distance 400, under the lanterns_mc
 * container.
 */
package app.landscape2

import yo.lib.mp.gl.landscape.core.LandscapePart

class LanternGroup : LandscapePart("lanterns_mc") {
    companion object {

    }

    init {
        for (i in 0 until 5) {
            val n = i + 1
            val name = "lantern" + n + "_mc"
            add(Lantern(400f, name))
        }
    }
}
