package app.building

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The street booth, named by its path.
 */
class BoothPart(path: String) : TappableGroundPart(path, 400f)
