package yo.lib.gl.town.man

import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.street.WelriVex

/**
 * Plans a man's way between two places of the town map: straight along one road, or from one
 * street to another through an avenue that crosses both.
 */
class ManStreetRouter(private val welriVex: WelriVex) {

    /**
     * The route starts with [start] and ends with [finish]; between two streets it passes a point
     * on a crossing avenue at the depth of the start street.
     */
    fun buildRoute(start: StreetLocation, finish: StreetLocation): ArrayList<StreetLocation> {
        val route = ArrayList<StreetLocation>()
        buildRoute(start, finish, route)
        return route
    }

    /**
     * As buildRoute(start, finish), into [route].
     */
    fun buildRoute(start: StreetLocation, finish: StreetLocation, route: MutableList<StreetLocation>) {
        route.add(start)
        val from = start.road
        val to = finish.road
        // A gate (a door, a chair) is left onto its own road: its exit script takes the man to
        // this point's depth, and he walks on from there.
        if (start is GateLocation && from != null) route.add(StreetLocation().also { it.road = from; it.z = from.randomiseZ() })
        if (from is Street && to is Street && from !== to) {
            val avenue = findAvenue(from, to)
            if (avenue != null) {
                // A gate's z is its own (a door's lies off the street), so a gate start takes the street's.
                val startZ = if (start.z.isNaN() || start is GateLocation) from.z1 else start.z
                val point = StreetLocation()
                point.road = avenue
                // He turns onto the avenue at his start depth; the avenue walk takes him to the finish street's.
                point.z = startZ
                point.direction = if (to.z1 > startZ) 3 else 4
                route.add(point)
            }
        }
        // A finish on another street is walked to along that street, so a man coming from
        // elsewhere first steps onto it.
        if (to is Street && route.last().road !== to) {
            route.add(StreetLocation().also { it.road = to; it.z = to.randomiseZ() })
        }
        // A gate's enter script (DoorScript, ManCafeEntranceScript, ManBenchScript) takes the man from his x,
        // so he first walks along the street to the gate's x.
        if (finish is GateLocation && to != null) route.add(StreetLocation().also { it.road = to; it.x = finish.x })
        route.add(finish)
    }

    private fun findAvenue(a: Street, b: Street): Avenue? {
        val candidates = welriVex.avenues.filter { avenue ->
            avenue.intersections.any { it.street === a } && avenue.intersections.any { it.street === b }
        }
        if (candidates.isEmpty()) return null
        return candidates[(Math.random() * candidates.size).toInt()]
    }
}
