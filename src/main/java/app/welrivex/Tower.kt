package app.welrivex

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The tower of the station square, named by its path.
 */
class Tower(path: String, distance: Float) : TappableGroundPart(path, distance)
