package app.landscape.parts

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/** The middle mountain of [MountainsPart]: tappable ground at its distance. */
class MountainPart(path: String, distance: Float) : TappableGroundPart(path, distance)
