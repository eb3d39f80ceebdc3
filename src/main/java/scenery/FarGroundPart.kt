package scenery

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * A far piece of the valley (the village) named by its path, tinted by light and distance.
 */
class FarGroundPart(path: String) : TappableGroundPart(path, 1500f)
