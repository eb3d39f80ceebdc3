package app.landscape.street

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The fence along the street view.
 */
class NativeRepository : TappableGroundPart("fence", 245f)
