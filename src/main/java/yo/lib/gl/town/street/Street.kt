package yo.lib.gl.town.street

/**
 * A road along x, from x1 to x2, covering the depths z1 down to z2 (a single depth when z2 is
 * not given). Ids and intersections are given by WelriVex.initMap.
 */
open class Street @JvmOverloads constructor(x1: Float, x2: Float, z1: Float, z2: Float = z1) :
    Road(x1, x2, z1, z2) {
    @JvmField
    val intersections = ArrayList<Intersection>()
}
