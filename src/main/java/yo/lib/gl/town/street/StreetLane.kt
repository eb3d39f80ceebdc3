package yo.lib.gl.town.street

import yo.lib.gl.town.car.CarStreet

/**
 * A lane of a car street, driven in [direction] at the depths z1 to z2.
 */
class StreetLane @JvmOverloads constructor(
    @JvmField var direction: Int,
    @JvmField var z1: Float,
    @JvmField var z2: Float = z1
) {
    lateinit var street: CarStreet
    @JvmField
    var pois: List<StreetLocation>? = null
}
