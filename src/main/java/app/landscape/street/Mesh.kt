package app.landscape.street

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The trees along the street view.
 */
class Mesh : TappableGroundPart("trees", 245f)
