package app.landscape.street

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The bushes along the street view.
 */
class BushPart : TappableGroundPart("bushes", 245f)
