package app.houses

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The second row of houses, behind the street.
 */
class HouseRowBack : TappableGroundPart("houseRowBack", 550f)
