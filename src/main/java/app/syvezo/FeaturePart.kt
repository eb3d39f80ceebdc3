package app.syvezo

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The village's feature piece, shown only when the landscape's features are enabled.
 */
class FeaturePart : TappableGroundPart("feature_mc", 1000f)
