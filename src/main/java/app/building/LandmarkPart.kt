package app.building

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * A far landmark of the town skyline (the TV tower, the cell tower), named by its path.
 */
class LandmarkPart(path: String) : TappableGroundPart(path, 2000f)
