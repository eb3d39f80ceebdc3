package pond

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The pond's special piece, shown only when the landscape is set up while the egg hunt is on.
 */
class PondSpecialPart : TappableGroundPart("special_mc", 400f)
