/*
 * Holds a street landscape's road map, locations, benches and live actors, and runs the
 * controllers that spawn men, cars and creatures. A subclass supplies the map through initMap(),
 * which scales coordinates, names each road and links intersections to their street and avenue. On
 * attach, doAfterAttach() builds the creature context and particle manager, then creates
 * controllers according to the armature factory and the shared spawn flags. The actors list
 * mirrors the actors added to container. addActor()/removeActor() keep the two in step and notify
 * the men and cars controllers. doDetach() removes and disposes every actor before disposing the
 * controllers, and doDispose() releases locations, wait areas, the cafe and the factory.
 */
package yo.lib.gl.town.street

import app.core2.Config
import app.core2.CrashReporter
import app.core2.logError
import collections.listOfItems
import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.gl.actor.PseudoZSorter
import rs.lib.mp.pixi.SpriteTree
import yo.lib.gl.stage.landscape.ParticleManager
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.cafe.Cafe
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.creature.StreetCreatureContext
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.waitarea.WaitArea
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart
import landscape.LandscapeContextDelta

open class WelriVex(path: String?) : LandscapePart(path) {
    @JvmField
    var armatureFactoryCollection: ArmatureFactoryRegistry? = null
    /**
     * Indices into roads, not into streets, of CarStreet roads; filled by initMap().
     */
    lateinit var carStreetIndices: MutableList<Int>
    var carriagesController: CarriagesController? = null
        private set
    var carsController: CarsController? = null
        protected set
    var catController: CatsController? = null
        private set
    lateinit var creatureContext: StreetCreatureContext
    lateinit var intersections: List<Intersection>
    /**
     * Indices into roads of streets that are not CarStreets; filled by initMap().
     */
    lateinit var manStreetIndices: MutableList<Int>
    lateinit var menController: MenController
    var motorbikesController: MotorbikesController? = null
        private set
    lateinit var roads: List<Road>
    @JvmField
    var streets = ArrayList<Street>() // only streets
    @JvmField
    var avenues = ArrayList<Avenue>() // only avenues
    /**
     * Keyed by StreetLocation.id; adding a location with an existing id replaces the earlier one.
     */
    private val idToLocationMap = HashMap<String, StreetLocation>()
    @JvmField
    var entranceLocations = ArrayList<GateLocation>()
    @JvmField
    var gateLocations = ArrayList<GateLocation>()
    @JvmField
    var benches = ArrayList<BenchPart>()
    @JvmField
    var streetBenches = ArrayList<StreetBenchPart>()
    var particleManager: ParticleManager? = null
        private set
    var cafe: Cafe? = null
    @JvmField
    var waitAreas = ArrayList<WaitArea>()
    lateinit var actorsSpriteTree: SpriteTree
    var dogWalkersController: DogWalkersController? = null
        private set
    private var ghostsController: GhostsController? = null
    var bikesController: BikesController? = null
        private set
    /**
     * True only while doDetach() runs, so addActor() rejects actors added during teardown.
     */
    private var isDetaching: Boolean = false
    /**
     * Overwritten from the location's trafficSide on attach and on every landscape context change.
     */
    var countryTrafficSide: Int = 2
    @JvmField
    var identityVolumeZ: Float = Float.NaN
    @JvmField
    var avenueEntranceEnabled: Boolean = false
    private val actors = ArrayList<LandscapeActor>()
    /**
     * Subscribed in addActor() and unsubscribed in removeActor(), so an actor disposed elsewhere
     * leaves both actors and container.
     */
    var onActorDisposed: EventListener<Actor2dEvent> = object : EventListener<Actor2dEvent> {
        override fun onEvent(event: Actor2dEvent) {
            val actor = event.actor as LandscapeActor
            removeActor(actor)
        }
    }

    /**
     * Config.logEnabled copies spawnAll into the companion flags, which are shared by every
     * instance.
     */
    init {
        if (Config.logEnabled) {
            spawnMen = spawnAll
            spawnCreatures = spawnAll
            spawnCars = spawnAll
        }
    }

    private fun reflectLocationInfo() {
        val location = context.getLocation().requireInfo()
        countryTrafficSide = location.trafficSide
    }

    /**
     * Throws on a duplicate actor or during detach. A Man needs menController already created by
     * doAfterAttach(), and a Car needs a non-null carsController.
     */
    fun addActor(actor: LandscapeActor) {
        if (this.isDetaching) throw RuntimeException("addActor() called while detaching")
        if (actors.indexOf(actor) != -1) {
            throw RuntimeException("WelriVex.addActor(), actor is already added, skipped")
        }
        actors.add(actor)
        container.addChild(actor)
        if (actor is Man) {
            menController.afterAdded(actor as Man)
        } else if (actor is Car) {
            val carsController = carsController ?: throw IllegalStateException("Required value was null.".toString())
            carsController.afterAdded(actor as Car)
        }
        actor.onDisposed.add(onActorDisposed)
    }

    fun addBench(bench: BenchPart) {
        if (bench is StreetBenchPart) {
            streetBenches.add(bench)
        }
        benches.add(bench)
    }

    fun addEntranceLocation(location: GateLocation) {
        entranceLocations.add(location)
        addLocation(location)
    }

    fun addGateLocation(location: GateLocation) {
        gateLocations.add(location)
        addLocation(location)
    }

    /**
     * Removes actors from the end. It checks that each removeActor() shrinks the list by exactly
     * one before disposing the actor. Because removeActor() unsubscribes onActorDisposed first,
     * dispose() does not trigger a second removal.
     */
    fun clear() {
        var i = 0
        val count = actors.size
        while (i < count) {
            val actor = actors[actors.size - 1]
            if (actor.isDisposed) {
                logError("actor is disposed, actor=$actor")
            }
            val c = actors.size
            removeActor(actor)
            if (c - 1 != actors.size) {
                throw RuntimeException("unexpected actors count on dispose")
            }
            actor.dispose()
            i++
        }
        actors.clear()
    }

    /**
     * Children are sorted by pseudo-Z before any controller starts adding actors.
     */
    override fun doAfterAttach() {
        PseudoZSorter.sortChildrenByPseudoZ(container)
        val land = view
        creatureContext = StreetCreatureContext(this)
        particleManager = ParticleManager(land)
        reflectLocationInfo()

        // Without an armature factory no controller is created, so menController stays
        // uninitialised and doDetach skips it.
        if (armatureFactoryCollection == null) return
        menController = doCreateMenController()
        if (spawnMen) {
            menController.start()
        }

        // The base doCreateCarsController() returns null, so carsController stays null unless a
        // subclass overrides it.
        carsController = doCreateCarsController()
        if (spawnCars) {
            carsController?.start()
        }

        // Every creature controller depends on this one flag. Motorbikes and ghosts come from
        // overridable factories that may return null.
        if (spawnCreatures) {
            catController = CatsController(this).apply {
                start()
            }

            dogWalkersController = DogWalkersController(this).apply {
                start()
            }

            bikesController = BikesController(this).apply {
                start()
            }

            motorbikesController = doCreateMotorbikesController()?.apply { start() }

            carriagesController = CarriagesController(this).apply {
                start()
            }

            ghostsController = doCreateGhostsController()?.apply { start() }
        }


        cafe?.attach()
    }

    /**
     * clear() must run before the controllers are disposed, because removeActor() calls
     * menController and carsController for each Man and Car.
     */
    override fun doDetach() {
        isDetaching = true
        clear()

        cafe?.detach()
        if (::menController.isInitialized) menController.dispose()
        carsController?.dispose()
        carsController = null
        catController?.dispose()
        catController = null
        dogWalkersController?.dispose()
        dogWalkersController = null
        bikesController?.dispose()
        bikesController = null
        motorbikesController?.dispose()
        motorbikesController = null
        carriagesController?.dispose()
        carriagesController = null
        ghostsController?.dispose()
        ghostsController = null
        particleManager?.dispose()
        particleManager = null
        isDetaching = false
    }

    /**
     * Wait areas are disposed here but stay in waitAreas.
     */
    override fun doDispose() {
        idToLocationMap.clear()
        gateLocations.clear()
        for (a in waitAreas) {
            a.dispose()
        }
        cafe?.dispose()
        cafe = null
        armatureFactoryCollection?.dispose()
        armatureFactoryCollection = null
    }

    /**
     * Expects z1 >= z2 on each street. Example: a street with z1 = 100 and z2 = 50 matches z = 70.
     * The first matching street in roads order wins.
     */
    fun findStreetForZ(z: Float): Street? {
        for (road in roads) {
            if (road !is Street) continue
            if (z <= road.z1 && z >= road.z2) return road
        }
        return null
    }

    /**
     * road.init(this) runs before this method scales the street and avenue coordinates by
     * vectorScale. Ids count within their own kind, so the third street in roads becomes
     * "street-2" even if avenues come before it. Lane z values are scaled as well, and each lane
     * gets a back-reference to its street.
     */
    protected fun initMap(roads: Array<Road>, intersections: Array<Intersection>) {
        this.roads = listOfItems(*roads)
        this.intersections = listOfItems(*intersections)
        val vectorScale = vectorScale
        manStreetIndices = ArrayList()
        carStreetIndices = ArrayList()

        var i = 0
        val count = roads.size
        while (i < count) {
            val road = roads[i]
            road.init(this)

            val street = road as? Street
            if (street != null) {
                if (street is CarStreet) {
                    carStreetIndices.add(i)
                } else {
                    manStreetIndices.add(i)
                }
                streets.add(street)
                val streetIndex = streets.size - 1
                road.id = "street-$streetIndex"
                street.x1 *= vectorScale
                street.x2 *= vectorScale
                street.z1 *= vectorScale
                street.z2 *= vectorScale
                if (street is CarStreet) {
                    var k = 0
                    val carStreet = road as CarStreet
                    val l = carStreet.lanes.size
                    while (k < l) {
                        val lane = carStreet.lanes[k]
                        lane.street = street
                        lane.z1 *= vectorScale
                        lane.z2 *= vectorScale
                        k++
                    }
                }
            } else {
                val avenue = road as? Avenue
                if (avenue != null) {
                    avenues.add(avenue)
                    road.id = "avenue-" + (avenues.size - 1)
                    avenue.x1 *= vectorScale
                    avenue.x2 *= vectorScale
                    avenue.z1 *= vectorScale
                    avenue.z2 *= vectorScale
                    avenue.width1 *= vectorScale
                    avenue.width2 *= vectorScale
                }
            }
            i++
        }
        // streetIndex and avenueIndex index the streets and avenues lists built above, not roads.
        for (intersection in intersections) {
            val s = streets[intersection.streetIndex]
            val a = avenues[intersection.avenueIndex]
            s.intersections.add(intersection)
            a.intersections.add(intersection)
            intersection.street = s
            intersection.avenue = a
        }
    }

    /**
     * Throws if container parentage and the actors list disagree, which catches an actor added or
     * removed through only one of them.
     */
    fun isChild(actor: LandscapeActor): Boolean {
        val isChild = actor.parent === container

        if (isChild != (actors.indexOf(actor) != -1)) {
            throw RuntimeException(
                "contract broken, actor=" + actor +
                        ", actor.parent=" + actor.parent +
                        ", container=" + container + ", disposed=" + actor.isDisposed
            )
        }
        return isChild
    }

    /**
     * Picks a random gate, avoiding [except] unless it is the only one.
     */
    @JvmOverloads
    fun randomiseGate(except: StreetLocation? = null): GateLocation {
        // Example: with three gates, if index 2 is except it moves to (2 + 1) % 3 = 0. With one
        // gate, the index stays 0 and except is returned.
        var index = (gateLocations.size * Math.random()).toInt()

        if (gateLocations[index] === except) {
            index++
            index %= gateLocations.size
        }

        return gateLocations[index]
    }

    /**
     * Tolerates actors that are not in container or not in the list; the second case is only
     * logged, and the controllers are still notified.
     */
    fun removeActor(actor: LandscapeActor) {
        if (container === actor.parent) {
            container.removeChild(actor)
        }
        actor.onDisposed.remove(onActorDisposed)
        val index = actors.indexOf(actor)
        if (index != -1) {
            actors.removeAt(index)
        } else {
            logError("actor not found in myActors, name=" + actor.name)
        }
        if (actor is Man) {
            menController.afterRemoved(actor as Man)
        } else if (actor is Car) {
            val carsController = carsController ?: throw IllegalStateException("Required value was null.".toString())
            carsController.afterRemoved(actor as Car)
        }
    }

    fun removeBench(bench: BenchPart) {
        if (bench is StreetBenchPart) {
            streetBenches.remove(bench)
        }
        benches.remove(bench)
    }

    fun addLocation(location: StreetLocation) {
        val id = location.id
        idToLocationMap[id] = location
    }

    /**
     * Does not release actor's assets!
     */
    fun debugSetActorsSpriteTree(spriteTree: SpriteTree){
        actorsSpriteTree = spriteTree
    }

    /**
     * Subclasses override this to enable cars; see doAfterAttach().
     */
    protected open fun doCreateCarsController(): CarsController? {
        return null
    }

    /**
     * The base version reports an IllegalStateException to CrashReporter and yields no ghosts
     * controller.
     */
    protected open fun doCreateGhostsController(): GhostsController? {
        CrashReporter.report(IllegalStateException("doCreateGhostsController() not implemented"))
        return null
    }

    protected open fun doCreateMenController(): MenController {
        return MenController(this)
    }

    protected open fun doCreateMotorbikesController(): MotorbikesController? {
        return MotorbikesController(this)
    }

    /**
     * Keeps countryTrafficSide in step when the landscape's location changes.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        reflectLocationInfo()
    }

    fun getLocation(id: String): StreetLocation? {
        return idToLocationMap[id]
    }

    /**
     * Checks the actors list only, not container.
     */
    fun haveActor(man: Man): Boolean {
        return actors.indexOf(man) != -1
    }

    fun haveBench(bench: BenchPart): Boolean {
        return benches.contains(bench)
    }

    fun haveGates(): Boolean {
        return gateLocations.size != 0
    }

    /**
     * Shared by every instance; doAfterAttach() reads spawnMen, spawnCars and spawnCreatures when
     * it decides which controllers to start.
     */
    companion object {
        var spawnAll: Boolean = true

        var spawnCreatures: Boolean = true

        @JvmField
        var spawnMen = true

        @JvmField
        var spawnCars = true
    }
}
