package app.building

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The street lamp by the square.
 */
class LampPart : TappableGroundPart("lamp", 400f)
