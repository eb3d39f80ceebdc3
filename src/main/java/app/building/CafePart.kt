package app.building

import landscape.firstline.CafeHousePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The cafe's terrace (awning, tables, chairs) in front of its house, at the house's depth.
 */
class CafePart(path: String, cafeHouse: CafeHousePart) : TappableGroundPart(path, cafeHouse.distance)
