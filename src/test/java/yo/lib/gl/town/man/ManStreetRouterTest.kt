package yo.lib.gl.town.man

import app.town.ClassicTownLife
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.street.WelriVex

class ManStreetRouterTest {

    /** The town's own map (ClassicTownLife's roads and crossings) at vector scale 1. */
    private class TownMap(town: ClassicTownLife) : WelriVex("map") {
        override val vectorScale: Float get() = 1f

        init {
            @Suppress("UNCHECKED_CAST")
            initMap(read(town, "mapRoads") as Array<Road>, read(town, "mapIntersections") as Array<Intersection>)
        }
    }

    @Test
    fun everyWalkInDepthOnATownRouteEndsAtAnotherDepth() {
        val map = TownMap(ClassicTownLife("town"))
        val router = ManStreetRouter(map)
        val streets = map.streets.filter { it !is CarStreet }
        for (from in streets) for (to in streets) {
            if (from === to) continue
            val starts = listOf(
                StreetLocation().apply { road = from; anchor = 1; x = from.x1; z = from.z1 },
                GateLocation().apply { road = from; x = from.x1 + 300; z = from.z1 - 40 })
            val finishes = listOf(
                StreetLocation().apply { road = to; anchor = 2; x = to.x2; z = to.z1 },
                GateLocation().apply { road = to; x = to.x1 + 300; z = to.z1 - 40 })
            for (start in starts) for (finish in finishes) {
                val route = router.buildRoute(start, finish)
                // ManRouteScript walks from a gate or an avenue point to the next point's depth
                // (ManVerticalWalkScript, ManAvenueWalkScript); a walk to its own depth would go nowhere.
                for (i in 0 until route.size - 1) {
                    val p = route[i]
                    if (p !is GateLocation && p.road !is Avenue) continue
                    assertNotEquals("$start -> $finish, point $i", p.z, route[i + 1].z)
                    if (p.road is Avenue) assertEquals(route[i + 1].z > p.z, p.direction == 3)
                }
                // The finish is walked to along its own street, a gate from its x (its enter script walks in from the man's x).
                val last = route[route.size - 2]
                assertSame("$start -> $finish", finish.road, last.road)
                if (finish is GateLocation) assertEquals(finish.x, last.x)
            }
        }
    }

    private companion object {
        fun read(o: Any, name: String): Any = o.javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(o)
    }
}
