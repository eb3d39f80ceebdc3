/*
 * Sets up a classic town scene on top of WelriVex: a fixed map of roads and intersections, a cafe,
 * door locations along the first house line, car and ghost controllers, and an actor preload task.
 * doCreatePreloadTask must run before doStart, because doStart takes the sprite tree and armature
 * factory collection from that task with !! and then drops it. doStart then builds the map and
 * sets up locations, which read streets, roads and avenues, so they come after initMap. doDispose
 * cancels the preload task if it is still running and disposes the sprite tree only once started.
 * The events q, w and e route a man, spawn bikes and spawn a bus.
 */
package app.town

import app.building.TownLandscape
import app.core2.logInfo
import rs.lib.mp.task.Task2
import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.town.cafe.Cafe
import yo.lib.gl.town.cafe.CafeChairLocation
import yo.lib.gl.town.cafe.CafeTable
import yo.lib.gl.town.car.Bus
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.CarsController
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.WelriVex
import yo.lib.gl.town.street.StreetLocation

class ClassicTownLife(name: String?) : WelriVex(name) {

    /**
     * Set by doCreatePreloadTask and cleared either once doStart has taken its sprite tree and
     * armature factories or by doDispose; while set, disposal may cancel it.
     */
    private var actorsPreloadTask: ClassicTownActorsPreloadTask? = null
    /**
     * Ten roads passed to initMap in doStart. Later code reads streets[0] as a CarStreet,
     * streets[1] and roads[1] as Street and avenues 0, 1 and 3 as Avenue, so reordering entries
     * can change which objects those casts receive.
     */
    private val mapRoads: Array<Road> = arrayOf(
        CarStreet(0.0f, 1200.0f, 786.0f, 763.0f, arrayOf(
            StreetLane(1, 786.0f, 786.0f),
            StreetLane(2, 763.0f, 763.0f)
        )),
        Street(0.0f, 1200.0f, 805.0f),
        Street(260.0f, 1160.0f, 940.0f),
        CarStreet(260.0f, 1160.0f, 945.0f, 945.0f, arrayOf(
            StreetLane(2, 945.0f)
        )),
        CarStreet(260.0f, 1160.0f, 1130.0f, 1130.0f, arrayOf(
            StreetLane(1, 1130.0f)
        )),
        Street(260.0f, 1160.0f, 1150.0f),
        Avenue(295.0f, 290.0f, 10.0f, 50.0f, 1150.0f, 805.0f),
        Avenue(510.0f, 500.0f, 60.0f, 50.0f, 940.0f, 805.0f),
        Avenue(570.0f, 570.0f, 50.0f, 40.0f, 940.0f, 805.0f),
        Avenue(847.0f, 862.0f, 40.0f, 58.0f, 1150.0f, 805.0f)
    )

    /**
     * Twenty-two intersections passed to initMap with mapRoads; the first value runs 0 to 5 in the
     * rows whose second value is 0 or 3, and 0 to 4 in rows 1 and 2.
     */
    private val mapIntersections: Array<Intersection> = arrayOf(
        Intersection(0, 0),
        Intersection(1, 0),
        Intersection(2, 0),
        Intersection(3, 0),
        Intersection(4, 0),
        Intersection(5, 0),
        Intersection(0, 1),
        Intersection(1, 1),
        Intersection(2, 1),
        Intersection(3, 1),
        Intersection(4, 1),
        Intersection(0, 2),
        Intersection(1, 2),
        Intersection(2, 2),
        Intersection(3, 2),
        Intersection(4, 2),
        Intersection(0, 3),
        Intersection(1, 3),
        Intersection(2, 3),
        Intersection(3, 3),
        Intersection(4, 3),
        Intersection(5, 3)
    )

    init {
        parallaxDistance = 400.0f
    }

    private fun createCafe(): Cafe {
        val landscape = landscape as TownLandscape
        val vectorScale = vectorScale
        val street = streets[1] as Street
        val cafe = Cafe(this)
        // Stored on the scene before any chair is added, so this.cafe is set even though
        // setupLocations ignores the return value.
        this.cafe = cafe
        cafe.name = "cafe"
        cafe.room = landscape.houseLine1.cafe1.cafeRoom

        val table1 = CafeTable("table1")
        cafe.addTable(table1)
        // Coordinates are multiplied by vectorScale and converted to Float; with vectorScale 2,
        // 335 becomes 670.0 and 1139 becomes 2278.0.
        val chair1 = CafeChairLocation("chair1", street, ((335 * vectorScale).toFloat()), ((vectorScale * 825).toFloat()), ((vectorScale * 337).toFloat()), ((vectorScale * 1139).toFloat()), 1)
        chair1.cafe = cafe
        chair1.table = table1
        cafe.addChair(chair1)

        val table2 = CafeTable("table2")
        cafe.addTable(table2)
        val chair2 = CafeChairLocation("chair2", street, ((vectorScale * 360).toFloat()), ((vectorScale * 825).toFloat()), ((vectorScale * 358).toFloat()), ((vectorScale * 1140.5f).toFloat()), 2)
        chair2.cafe = cafe
        table2.chairs.add(chair2)
        chair2.table = table2
        cafe.addChair(chair2)

        val chair3 = CafeChairLocation("chair3", street, ((vectorScale * 391).toFloat()), ((vectorScale * 825).toFloat()), ((vectorScale * 394).toFloat()), ((vectorScale * 1140.5f).toFloat()), 1)
        chair3.cafe = cafe
        table2.chairs.add(chair3)
        chair3.table = table2
        cafe.addChair(chair3)

        return cafe
    }

    /**
     * Runs from doStart after initMap. Gives the first lane of streets[0] six door locations as
     * points of interest, registers each as both a gate and an entrance location, builds the cafe,
     * and gives avenues 0, 1 and 3 one bigThreat point each; avenue 2 gets none here.
     */
    private fun setupLocations() {
        val street = roads[1] as Street
        val carStreet = streets[0] as CarStreet
        val lane = carStreet.lanes[0]
        val landscape = landscape as TownLandscape

        val locations = arrayOf(
            StreetDoorLocation(this, landscape.houseLine1.pizza.door, "pizza", street, carStreet),
            StreetDoorLocation(this, landscape.houseLine1.house2.door, "house2", street, carStreet),
            StreetDoorLocation(this, landscape.houseLine1.cafe1.door, "cafe1", street, carStreet),
            StreetDoorLocation(this, landscape.houseLine1.cafe2.door, "cafe2", street, carStreet),
            StreetDoorLocation(this, landscape.houseLine1.fineFoods.door, "fineFoods", street, carStreet),
            StreetDoorLocation(this, landscape.houseLine1.shoes.door, "shoes", street, carStreet)
        )
        // The same location objects serve as lane POIs and as gate and entrance registrations
        // below.
        val startLocations: List<StreetLocation> = listOf(*locations)
        lane.pois = startLocations

        createCafe()

        for (i in startLocations.indices) {
            // The cast throws ClassCastException if an entry is not a GateLocation.
            addGateLocation(startLocations[i] as GateLocation)
            addEntranceLocation(startLocations[i] as GateLocation)
        }

        val avenue0 = avenues[0] as Avenue
        // A fresh list replaces any POIs the avenue had before.
        avenue0.pois = ArrayList<StreetLocation>()
        val location1 = StreetLocation()
        // 225 is scaled by the view's vector scale, so each avenue POI sits at the same depth on
        // screen.
        location1.z = view.vectorScale * 225.0f
        location1.bigThreat = true
        avenue0.pois.add(location1)

        val avenue1 = avenues[1] as Avenue
        avenue1.pois = ArrayList<StreetLocation>()
        val location2 = StreetLocation()
        location2.z = view.vectorScale * 225.0f
        location2.bigThreat = true
        avenue1.pois.add(location2)

        val avenue3 = avenues[3] as Avenue
        avenue3.pois = ArrayList<StreetLocation>()
        val location3 = StreetLocation()
        location3.z = view.vectorScale * 225.0f
        location3.bigThreat = true
        avenue3.pois.add(location3)
    }

    /**
     * Builds and randomises a bus, then hands it to carsController; checkNotNull throws
     * IllegalStateException if there is no cars controller.
     */
    private fun spawnBus() {
        val bus = Bus(this)
        bus.randomise()
        checkNotNull(carsController).spawn(false, bus)
    }

    /**
     * Picks one man and runs a route from a random z on streets[1], at x equal to 100 times
     * vectorScale (200 when vectorScale is 2), to z1 of avenues[0].
     */
    private fun routeMan() {
        val man = menController.randomise(1)
        val street = streets[1] as Street
        val avenue: Road = avenues[0] as Avenue
        val source = StreetLocation()
        source.road = street
        source.anchor = 1
        source.z = street.randomiseZ()
        source.x = 100 * vectorScale
        val target = StreetLocation()
        target.road = avenue
        target.z = avenue.z1
        val route = menController.randomiseRoute(source, target)
        man.runScript(ManRouteScript(man, route))
    }

    override fun doCreateCarsController(): CarsController {
        // Cars for this controller come from TownCarFactory, which picks models by weight.
        val controller = CarsController(this)
        controller.factory = TownCarFactory(this)
        return controller
    }

    override fun doCreateGhostsController(): GhostsController {
        val controller = GhostsController(this)
        // Seven fixed points, each built from an x and a z value.
        controller.vectorPoints = arrayOf<LandscapePoint>(
            LandscapePoint.xz(607.0f, 1103.0f),
            LandscapePoint.xz(139.0f, 1168.65f),
            LandscapePoint.xz(979.6f, 1160.6f),
            LandscapePoint.xz(588.5f, 1141.6f),
            LandscapePoint.xz(606.5f, 1059.55f),
            LandscapePoint.xz(521.5f, 1111.6f),
            LandscapePoint.xz(704.55f, 1198.6f)
        )
        return controller
    }

    override fun doCreatePreloadTask(): Task2 {
        val task = ClassicTownActorsPreloadTask(context)
        // Kept so doStart can read spriteTree and armature factories from it, and so doDispose can
        // cancel it.
        this.actorsPreloadTask = task
        return task
    }

    override fun doDispose() {
        val task = this.actorsPreloadTask
        if (task != null) {
            logInfo("myArmatureFactoryCollectionLoadTask.isRunning()=" + task.isRunning)
            // Cancelled only while running; the reference is cleared either way.
            if (task.isRunning) {
                task.cancel()
            }
            this.actorsPreloadTask = null
        }
        // actorsSpriteTree is assigned only in doStart, so it is disposed only once the scene has
        // started.
        if (this.isStarted) {
            actorsSpriteTree.dispose()
        }
        // Base disposal runs last, after this class has released its own task and sprite tree.
        super.doDispose()
    }

    /**
     * Returns true for q, w and e after routing a man, spawning bikes or spawning a bus; any other
     * event returns false so it can be handled elsewhere.
     */
    override fun doSpecialEvent(event: String): Boolean {
        if (event == "q") {
            this.runManRoute()
            return true
        }
        if (event == "w") {
            this.spawnBikes()
            return true
        }
        if (event == "e") {
            this.spawnBus()
            return true
        }
        return false
    }

    override fun doStart() {
        super.doStart()
        // The !! throws NullPointerException if doCreatePreloadTask has not run or the task was
        // already cleared by doDispose.
        this.actorsSpriteTree = this.actorsPreloadTask!!.spriteTree
        this.armatureFactoryCollection = this.actorsPreloadTask!!.getArmatureFactoryCollection()
        // Cleared here so doDispose does not cancel a task whose results the scene now holds.
        this.actorsPreloadTask = null
        this.initMap(this.mapRoads, this.mapIntersections)
        // Reads z2 of streets[1], so it needs initMap to have run on the line above.
        this.identityVolumeZ = (this.streets[1] as Street).z2
        // Runs last because it reads the built map and the landscape's houses.
        setupLocations()
    }

    private fun runManRoute() {
        this.routeMan()
    }

    private fun spawnBikes() {
        // checkNotNull throws IllegalStateException when there is no bikes controller.
        checkNotNull(bikesController).spawn(false)
    }
}
