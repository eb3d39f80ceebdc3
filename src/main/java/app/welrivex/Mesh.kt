package app.welrivex

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The far hills behind the station.
 */
class Mesh : TappableGroundPart("hills", 3000f)
