/*
 * Builds a landscape part holding five enabled seasonal trees, tree1 to tree5, and two firs, fir1
 * and fir2, left disabled.
 */
package app.building

import yo.lib.mp.gl.landscape.core.LandscapePart

class ForestLandscape : LandscapePart() {
    init {
        for (i in 0..4) {
            val tree = SeasonalTree("tree" + (i + 1))
            add(tree)
            tree.setEnabled(true)
        }
        for (i in 0..1) {
            add(SeasonalTree("fir" + (i + 1)))
        }
    }

    companion object
}
