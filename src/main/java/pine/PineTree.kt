package pine

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The pine by the pond, tinted by light and distance.
 */
class PineTree : TappableGroundPart("pine_mc", 400f)
