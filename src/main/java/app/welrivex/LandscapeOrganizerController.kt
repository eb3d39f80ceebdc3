package app.welrivex

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * A wind turbine far behind the station, named by its path.
 */
class LandscapeOrganizerController(path: String, distance: Float) : TappableGroundPart(path, distance)
