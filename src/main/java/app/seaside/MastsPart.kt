package app.seaside

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The masts in the seaside harbour, tinted by light and distance.
 */
class MastsPart : TappableGroundPart("masts_mc", 800f)
