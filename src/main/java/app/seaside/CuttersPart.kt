package app.seaside

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The cutters moored in the seaside bay, tinted by light and distance.
 */
class CuttersPart : TappableGroundPart("cutters_mc", 800f)
