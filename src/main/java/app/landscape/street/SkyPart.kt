package app.landscape.street

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The backdrop above the street view.
 */
class SkyPart : TappableGroundPart("sky", 245f)
