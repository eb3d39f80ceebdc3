/*
 * Keeps the number of cars on the streets near a target that depends on the hour. start() fills in
 * the cars that are missing, gives UnitSpawnController the target count and the average car life,
 * and listens for moment changes so it can reconfigure. The factory must be assigned before
 * start(), since every new car comes from it. afterAdded and afterRemoved keep the car list, and
 * its size is passed on as the controller's unitCount. On notable date 4 with a definite Easter, a
 * FordBunny car is added as well, and it spawns a replacement of itself.
 */
package yo.lib.gl.town.street

import landscape.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorStop as InterpolatorKey
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.car.ClassicCarStreetRideScript
import yo.lib.gl.town.car.FordBunny
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent

class CarsController(private val host: WelriVex) {
    private val cars = ArrayList<Car>()
    /**
     * The spawn controller runs on the context ticker and reports through onSpawn, which this
     * class subscribes to in init.
     */
    private var spawnController = UnitSpawnController(this.host.context.ticker)

    lateinit var factory: CarFactory

    /**
     * Each spawn event sends one random car in from the entrance and then refreshes the target and
     * schedule.
     */
    private val onSpawn = EventListener { e: Any? ->
        this.spawn(true)
        scheduleSpawn()
    }

    /**
     * When the bunny car reports state 2, a new bunny enters from the entrance, so one bunny
     * follows another.
     */
    private val onBunnyCarStateChange = EventListener<ActorEvent> { e ->
        if ((e as VehicleStateChangeEvent).state == 2) {
            spawnEasterBunnyCar(true)
        }
    }


    /**
     * Only a moment change reconfigures spawning; other deltas are ignored.
     */
    private val onLandscapeContextChange = EventListener { event: DeltaEvent ->
        var landscapeContextDelta = event.delta as LandscapeContextDelta
        var momentDelta = landscapeContextDelta.momentDelta
        if (momentDelta != null && momentDelta.moment) {
            scheduleSpawn()
        }
    }

    init {
        this.spawnController.onSpawn.addEventListener(this.onSpawn)
    }

    /**
     * When car spawning is switched off globally the target is 0; otherwise it follows the hourly
     * keyframes, from 1 at midnight up to 5 at hour 19.
     */
    private fun findExpectedCount(): Int {
        if (!WelriVex.spawnCars) {
            return 0
        }
        val hour = this.host.context.moment.localRealHour
        return ourDensityInterpolator.get(hour) as Int
    }

    private fun populate() {
        // An initial fill happens only when the spawn controller has no fixed delay, that is when
        // fixedDelay is -1.
        if (this.spawnController.fixedDelay != -1L) {
            return
        }
        val expectedCount = this.findExpectedCount()
        val currentCount: Int = this.cars.size
        // For example, a target of 4 with 1 car present creates 3 cars; a zero or negative
        // difference creates none.
        val countToPopulate = expectedCount - currentCount
        val queue = ArrayList<Car>()
        for (i in 0..<countToPopulate) {
            val car = this.createRandomCar()
            car.randomiseLocation(false)
            queue.add(car)
        }

        // All queued cars are created and placed first, then started in a second pass.
        var len = queue.size
        for (i in 0..<len) {
            val car = queue.get(i)
            car.start()
        }

        val context = this.host.context
        // The bunny is placed anywhere along the street, not at an entrance.
        if (context.day.isNotableDate(4) && context.isEasterDefinite()) {
            spawnEasterBunnyCar(false)
        }
    }

    private fun scheduleSpawn() {
        if (!WelriVex.spawnCars) {
            return
        }
        val expectedCount = this.findExpectedCount()
        // The average life is 15000, together with the current target count.
        this.spawnController.averageUnitLife = AVERAGE_CAR_LIFE.toFloat()
        this.spawnController.expectedUnitCount = expectedCount
        this.spawnController.schedule()
    }

    private fun spawnEasterBunnyCar(fromEntrance: Boolean) {
        val car = FordBunny(this.host)
        car.randomise()
        var lane = car.randomiseLane()
        // In a quarter of cases the bunny is moved to the first car street, taking either lane at
        // random when that street has two lanes, and lane 0 otherwise.
        if (Math.random() < 0.25) {
            var streetIndex = this.host.carStreetIndices.get(0)
            val street = this.host.streets.get(streetIndex)
            var carStreet = street as CarStreet
            var laneIndex = if (carStreet.lanes.size == 2) if (Math.random() < 0.5) 0 else 1 else 0
            lane = carStreet.lanes.get(laneIndex)
        }
        car.randomiseLocation(fromEntrance, lane)
        var script = ClassicCarStreetRideScript(car)
        car.onStateChange.add(this.onBunnyCarStateChange)
        car.runScript(script)
    }

    fun afterAdded(car: Car) {
        this.cars.add(car)
        this.onCountChange()
    }

    fun afterRemoved(car: Car) {
        var index = this.cars.indexOf(car)
        // The car must have been registered through afterAdded; an unknown car gives index -1,
        // which removeAt rejects with an exception.
        this.cars.removeAt(index)
        this.onCountChange()
    }

    fun dispose() {
        this.host.context.onDelta.removeEventListener(onLandscapeContextChange)
        this.spawnController.onSpawn.removeEventListener(this.onSpawn)
        this.spawnController.dispose()
    }

    fun spawn(fromEntrance: Boolean) {
        this.spawn(fromEntrance, this.createRandomCar())
    }

    fun start() {
        this.populate()
        this.scheduleSpawn()
        this.host.context.onDelta.addEventListener(onLandscapeContextChange)
    }

    /**
     * Places the given car at an entrance or at a random spot and starts its ride script.
     */
    fun spawn(fromEntrance: Boolean, car: Car) {
        car.randomiseLocation(fromEntrance)
        var script = ClassicCarStreetRideScript(car)
        car.runScript(script)
    }

    private fun createRandomCar(): Car {
        return this.factory.randomise()
    }

    /**
     * Keeps the spawn controller's count equal to the number of registered cars.
     */
    private fun onCountChange() {
        this.spawnController.unitCount = this.cars.size
    }

    companion object {
        /**
         * The average car life passed to the spawn controller.
         */
        private const val AVERAGE_CAR_LIFE: Long = 15000

        // Expected number of cars by local hour
        private val ourDensityInterpolator = Interpolator(
            arrayOf<InterpolatorKey>(
                InterpolatorKey(0f, 1),
                InterpolatorKey(7f, 2),
                InterpolatorKey(9f, 4),
                InterpolatorKey(11f, 3),
                InterpolatorKey(19f, 5),
                InterpolatorKey(21f, 4),
                InterpolatorKey(22f, 3),
                InterpolatorKey(23f, 2)
            )
        )
    }
}
