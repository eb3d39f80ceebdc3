package back

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The back shore of the pond, tinted by light and distance.
 */
class PondBackPart : TappableGroundPart("back_mc", 400f)
