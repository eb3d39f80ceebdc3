/*
 * Adds four PolePart children at distance 400 under poles_mc; the caller sets the group's parallax
 * distance.
 */
package app.landscape2

import yo.lib.mp.gl.landscape.core.LandscapePart

class PoleGroup() : LandscapePart("poles_mc") {
    companion object {

    }

    init {
        for (i in 1 until 5) {
            val n = i + 1
            val name = "pole" + n + "_mc"
            add(PolePart(400f, name))
        }
    }
}
