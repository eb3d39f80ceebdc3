package scenery

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowmanPart

/**
 * The valley's second snowman, by the river on the right, added when the snowman settings are
 * enabled.
 */
class SecondSnowmanPart : LandscapePart(null) {
    init {
        add(SnowmanPart("snowman2").apply {
            vectorX = 690f
            vectorY = 955f
            parallaxDistance = 1000f
        })
    }
}
