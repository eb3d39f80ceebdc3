package app.building

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The monument on the town square, named by its path.
 */
class MonumentPart(path: String) : TappableGroundPart(path, 400f)
