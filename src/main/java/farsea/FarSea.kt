package farsea

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The far sea strip of the seaside landscape, tinted by light and distance.
 */
class FarSea : TappableGroundPart("farSea_mc", 2000f)
