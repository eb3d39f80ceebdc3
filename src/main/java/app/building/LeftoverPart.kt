package app.building

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The remaining small street things (posts, signs, litter bins), drawn in one piece.
 */
class LeftoverPart : TappableGroundPart("leftover", 400f)
