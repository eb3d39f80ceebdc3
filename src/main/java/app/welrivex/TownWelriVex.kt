/*
 * Builds and runs the town: one street, four benches, three wait areas and eight door locations
 * taken from the house line of its StreetLandscape. The preload task made in doCreatePreloadTask
 * supplies sprites and armatures to doStart, so doStart must run after it. doStart then lays out
 * the map, lanterns, benches, wait areas and doors. spawnPassengers sends train passengers from
 * wait areas to a street end or a gate, and disposeAllMen clears the wait areas and bench seats.
 * Season changes show or hide the first bench.
 */
package app.welrivex

import landscape.LandscapeContextDelta
import app.render.Vector2
import rs.lib.mp.task.Task2
import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.lantern.Lanterns
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.MotorbikesController
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.WelriVex
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.waitarea.WaitArea
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class TownWelriVex (path: String) : WelriVex(path) {
    /**
     * Assigned in doCreatePreloadTask and read in doStart.
     */
    private lateinit var classicTownActorsPreloadTask: ClassicTownActorsPreloadTask
    /**
     * The only bench hidden in winter. doStart assigns it and doLandscapeContextChange toggles it,
     * so a context change before doStart throws on this lateinit.
     */
    private lateinit var bench1: StreetBenchPart
    /**
     * Empty, so initMap receives one road and no intersections.
     */
    private val mapIntersections: Array<Intersection> = emptyArray()
    /**
     * The single road of the map; StreetLandscape casts element 0 to Street.
     */
    val roadArray: Array<Road> = arrayOf(Street(0f, 1200f, 780f, 790f))


    /**
     * Called last in doStart. The landscape must be a StreetLandscape, or the cast throws, and its
     * houseLine must already be set by doInit. Each of the eight doors is registered both as a
     * gate and as an entrance.
     */
    private fun addDoorLocations() {
        val street: Street = this.streets[0]
        val landscape = this.landscape as StreetLandscape
        val houseLine = landscape.houseLine
        val a = houseLine.getHouseOne().door
        val door1 = StreetDoorLocation(this, a, "house1", street, null)

        val a2 = houseLine.getHouseTwo().door
        val door2 = StreetDoorLocation(this, a2, "house2", street, null)

        val a3 = houseLine.getHouseThree().door
        val door3 = StreetDoorLocation(this, a3, "house3", street, null)

        var a4 = houseLine.getTerminal().door1
        val door4 = StreetDoorLocation(this, a4, "terminal1", street, null)
        a4 = houseLine.getTerminal().door2
        val door5 = StreetDoorLocation(this, a4, "terminal2", street, null)
        a4 = houseLine.getTerminal().door3
        val door6 = StreetDoorLocation(this, a4, "terminal3", street, null)
        a4 = houseLine.getHouseFour().door
        val door7 = StreetDoorLocation(this, a4, "house4", street, null)

        a4 = houseLine.getHouseFive().door
        val door8 = StreetDoorLocation(this, a4, "house5", street, null)
        val doorArray = arrayOf<StreetDoorLocation>(door1, door2, door3, door4, door5, door6, door7, door8)
        for (door in doorArray) {
            addGateLocation(door)
            addEntranceLocation(door)
        }
    }

    /**
     * Runs on event w: a new boy crosses street 0 from x = 340 to x = 820, both scaled by
     * vectorScale. The finish reuses the start z, so the route keeps to one depth line.
     */
    private fun sendBoyWalking() {

        val factory = this.menController.factory
        val boy = factory.createMan("boy")
        boy.randomise()

        val street: Street = this.streets[0]
        val start = StreetLocation()
        start.road = street
        start.x = 340 * this.vectorScale
        start.z = street.randomiseZ()
        val finish = StreetLocation()
        finish.x = 820 * this.vectorScale
        finish.z = start.z
        finish.road = street
        val route = this.menController.randomiseRoute(start, finish)
        boy.runScript(ManRouteScript(boy, route))
    }

    /**
     * Gives the ghosts controller four x/z points in vector coordinates.
     */
    override fun doCreateGhostsController(): GhostsController {
        val controller = GhostsController(this)
        val points = arrayOf(
            LandscapePoint.xz(414f, 1166f),
            LandscapePoint.xz(600f, 1018f),
            LandscapePoint.xz(600f, 1145f),
            LandscapePoint.xz(365f, 982f)
        )
        controller.setVectorPoints(points)
        return controller
    }

    override fun doCreateMenController(): MenController {
        return StreetMenController(this)
    }

    /**
     * No motorbikes controller is created for this town.
     */
    override fun doCreateMotorbikesController(): MotorbikesController? {
        return null
    }

    /**
     * The task is stored in a field because doStart reads its sprite tree and armature factories.
     */
    override fun doCreatePreloadTask(): Task2? {
        classicTownActorsPreloadTask = ClassicTownActorsPreloadTask(context)
        return classicTownActorsPreloadTask
    }

    /**
     * bench1 is visible only outside winter. It is added or removed only when its presence in the
     * bench list differs from that, so repeated context changes never add it twice.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
        var benchVisible = context.season.isWinter()
        benchVisible = !benchVisible
        bench1.visible = benchVisible
        if (this.haveBench(bench1) != benchVisible) {
            if (benchVisible) {
                this.addBench(bench1)
            } else {
                this.removeBench(bench1)
            }
        }
    }

    /**
     * Handles the names q, w and e and returns true for them; any other name returns false.
     */
    override fun doSpecialEvent(name: String): Boolean {
        if ("q" == name) {
            this.populateWaitAreas2()
            return true
        }
        if ("w" == name) {
            this.handleEventW()
            return true
        }
        if ("e" == name) {
            this.handleEventE()
            return true
        }
        return false
    }

    private fun handleEventE() {
    }

    private fun populateWaitAreas2() {
        this.menController.populateWaitAreas()
    }

    private fun handleEventW() {
        this.sendBoyWalking()
    }

    /**
     * Order matters here. The preload assets come first, then the roads and map, then lanterns,
     * benches and wait areas. addDoorLocations comes last because it needs street 0 and the house
     * doors.
     */
    override fun doStart() {
        actorsSpriteTree = classicTownActorsPreloadTask.spriteTree
        this.armatureFactoryCollection = classicTownActorsPreloadTask.getArmatureFactoryCollection()
        this.roads = listOf(*this.roadArray)
        this.intersections = listOf(*mapIntersections)
        this.initMap(roadArray, mapIntersections)
        val landscape = this.landscape as StreetLandscape
        // Throws IllegalStateException when the view has no projector.
        val projector = if (view.hasProjector()) view.projector else throw IllegalStateException("Required value was null.")
        // The y at 1165 vector units is projected to the screen, and the result is divided by
        // projector.scale before it is passed to Lanterns.
        val _screenZ = projector.projectY(view.vectorScale * 1165f)
        add(Lanterns(4, (_screenZ / projector.scale), landscape.windModel))
        val street = this.roads[0] as Street
        identityVolumeZ = street.z2
        // All four benches share z = 791 × vectorScale and seat screen y = 1150 × vectorScale.
        val z = 791 * this.vectorScale
        val screenZ = 1150 * this.vectorScale
        // bench1 keeps its default goodWeatherOnly, while the other three benches set it to false.
        var bench = StreetBenchPart(this, street, "bench1", 170f, 2)
        bench.z = z
        // the pseudo-z is set on the bench itself
        bench.setPseudoZ(z)
        bench.seatPopulateMaxChance = 0.5f
        bench.seatScreenY = screenZ
        bench.screenXRange = Vector2(320 * this.vectorScale, 340 * this.vectorScale)
        this.add(bench)

        // Added to the bench list only outside winter, matching doLandscapeContextChange.
        var visible = context.season.isWinter()
        visible = !visible
        bench.visible = visible
        if (visible) {
            addBench(bench)
        }
        bench1 = bench

        bench = StreetBenchPart(this, street, "bench2", 170f, 2)
        bench.goodWeatherOnly = false
        bench.z = z
        bench.setPseudoZ(z)
        bench.seatPopulateMaxChance = 0.5f
        bench.seatScreenY = screenZ
        bench.screenXRange = Vector2(489 * this.vectorScale, 512 * this.vectorScale)
        this.add(bench)
        this.addBench(bench)

        bench = StreetBenchPart(this, street, "bench3", 170f, 2)
        bench.goodWeatherOnly = false
        bench.z = z
        bench.setPseudoZ(z)
        bench.seatPopulateMaxChance = 0.5f
        bench.seatScreenY = screenZ
        bench.screenXRange = Vector2(592 * this.vectorScale, 612 * this.vectorScale)
        this.add(bench)
        this.addBench(bench)

        bench = StreetBenchPart(this, street, "bench4", 170f, 2)
        bench.goodWeatherOnly = false
        bench.z = z
        bench.setPseudoZ(z)
        bench.seatPopulateMaxChance = 0.5f
        bench.seatScreenY = screenZ
        bench.screenXRange = Vector2(874 * this.vectorScale, 905 * this.vectorScale)
        add(bench)
        addBench(bench)

        val part = TappableGroundPart("flowers", 170f)
        this.add(part)
        part.setPseudoZ(z)
        // Three wait areas cover the street's full z range from z1 to z2, over x 110 to 365, 450
        // to 640 and 800 to 1000, each scaled by vectorScale.
        this.waitAreas.add(WaitArea(this, street, 110 * this.vectorScale, street.z1, 365 * this.vectorScale, street.z2))
        this.waitAreas.add(WaitArea(this, street, 450 * this.vectorScale, street.z1, 640 * this.vectorScale, street.z2))
        this.waitAreas.add(WaitArea(this, street, 800 * this.vectorScale, street.z1, 1000 * this.vectorScale, street.z2))
        addDoorLocations()
    }

    /**
     * Spawns passengerDensity × 12 men, truncated. For example, density 0.5 gives 6, density 0.09
     * gives 1 (1.08 truncated), and density 0 spawns none.
     */
    fun spawnPassengers(train: PassengerTrain) {
        val manController = this.menController ?: throw IllegalStateException("Required value was null.")
        val n = (train.passengerDensity * 12).toInt()
        for (i in 0..<n) {
            val man = manController.createRandomMan()
            // Math.random() × size truncates to an index from 0 to size − 1. This needs at least
            // one wait area, which doStart adds.
            val areaIndex = (Math.random() * waitAreas.size).toInt()
            val area = waitAreas[areaIndex]
            val start = area.randomizeEntranceLocation()
            val rand = Math.random()
            val finish: StreetLocation
            // About 30% leave by a street end: side 1 when the start x lies left of half the stage
            // width, otherwise side 2. The rest go to a random gate.
            if (rand < 0.3) {
                val street = this.roads[0] as Street
                val gap = getStage().width / 2f
                val side = if (start.x < gap) 1 else 2
                finish = manController.randomiseStreetEntrance(street, side)
            } else {
                finish = this.randomiseGate()
            }
            // Unlike sendBoyWalking, which uses randomiseRoute, passenger routes come from the
            // router's buildRoute.
            val routeRequest = manController.router.buildRoute(start, finish)
            man.runScript(ManRouteScript(man, routeRequest))
        }
    }

    /**
     * Frees the men in every wait area first, then the men on bench seats. A seat is skipped when
     * its man is null or it is not occupied.
     */
    fun disposeAllMen() {
        for (waitArea in this.waitAreas) {
            waitArea.disposeAllMen()
        }

        for (bench in this.benches) {
            for (seat in bench.seats) {
                val man = seat.man
                if (man != null && seat.occupied) {
                    // Every seated man is disposed.
                    man.dispose()
                }
            }
        }
    }
}
