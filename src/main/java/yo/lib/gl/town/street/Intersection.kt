package yo.lib.gl.town.street

/**
 * Where the street at [streetIndex] (among the streets) crosses the avenue at [avenueIndex];
 * WelriVex.initMap links both.
 */
class Intersection(@JvmField val streetIndex: Int, @JvmField val avenueIndex: Int) {
    @JvmField
    var street: Street? = null
    @JvmField
    var avenue: Avenue? = null
}
