/*
 * Keeps a scene's walking population of men filled and renewed. start registers onSpawn with the
 * spawn controller, fills benches, cafe chairs, wait areas and streets, then schedules spawns.
 * Each onSpawn call spawns one man at an entrance and schedules the next one. Changes to the
 * landscape moment also reschedule. findExpectedCount sets the target count from density, notable
 * dates and garlands. Every spawned man gets a start and finish from the randomise methods, a
 * route from router and a script to run, and onManExit disposes him when he leaves.
 */
package yo.lib.gl.town.street

import app.core2.CrashReporter
import app.core2.logError
import random.RandomSource
import random.RandomUtils
import app.time.FrameTicker
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent

import yo.lib.gl.town.bench.BenchLocation
import yo.lib.gl.town.bench.ManBenchScript
import yo.lib.gl.town.cafe.CafeChairLocation
import yo.lib.gl.town.man.CarRideToDoorScript
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.ManStreetRouter
import yo.lib.gl.town.waitarea.ManWaitAreaScript

import landscape.LandscapeContextDelta

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

open class MenController(var welriVex: WelriVex) {
    private var isDisposed = false
    /**
     * Created the first time garlands become visible and then kept, so later visibility changes
     * only toggle setEnabled on the same instance until dispose clears it.
     */
    var morozClausController: MorozClausController? = null
        private set
    val densityController = MenDensityController(welriVex.context)
    /**
     * Base count before density scaling in findExpectedCount. With 12 men and density 0.5 the
     * target is 6.
     */
    var maxMenCount = 12
    /**
     * Mirrors the afterAdded and afterRemoved calls. Its size is the live count that populate
     * compares against and onCountChange publishes.
     */
    private val men = ArrayList<Man>()
    val router = ManStreetRouter(welriVex)
    private val ticker: FrameTicker = welriVex.context.ticker
    var spawnController = UnitSpawnController(ticker)
    var factory = ClassicManFactory(welriVex.creatureContext)
    /**
     * Tick time after which the next entrance spawn goes to the cafe. It holds -1 until
     * scheduleEnterToCafe first runs, which start does before any spawn can fire.
     */
    private var cafeEntranceTime = -1f

    private val onLandscapeContextChange: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            // The casts assume the landscape context only sends DeltaEvents carrying a
            // LandscapeContextDelta. Any other payload throws a ClassCastException.
            val delta = ((event as DeltaEvent).value as LandscapeContextDelta)
            val contextChange = delta.momentModelDelta
            // Only a change of the moment reschedules, because the expected count depends on the
            // time of day through density and dates.
            if (contextChange != null && contextChange.moment) {
                scheduleSpawn()
            }
        }
    }

    private fun enterToCafe() {
        val cafe = welriVex.cafe
        if (cafe == null || !cafe.isOpen || !cafe.isGoodWeather) {
            return
        }
        // randomiseChair can return null, presumably when no chair is free, and then nobody is
        // spawned. Note that scheduleEnterToCafe is still called afterwards by doSpawn.
        val location = cafe.randomiseChair(true) ?: return
        val cafeMan = randomiseChairMan()
        val entrance = welriVex.menController.randomiseRoadEntrance(cafeMan)
        // The man is routed from a road entrance to the chair, so he walks in rather than
        // appearing seated as spawnManInChair does.
        val route = welriVex.menController.router.buildRoute(entrance, location)
        val script = ManRouteScript(cafeMan, route)
        cafeMan.runScript(script)
    }

    private val onGarlandsVisibleChange: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            updateMorozClausControllerEnabled()
        }
    }

    private fun findExpectedCount(): Int {
        val context = welriVex.context
        // A target of 0 is returned when spawning is switched off or no temperature is known yet.
        // This makes scheduleSpawn expect an empty street in those cases.
        if (WelriVex.spawnMen && context.weather.temperature.isProvided) {
            val densityController = densityController
            val manDensity = densityController.findCurrentDensity()
            // Example: maxMenCount 12 and density 0.6 give 7.2, truncated to 7. A notable date
            // doubles this to 14, and visible garlands add 2 more for 16.
            var count = (maxMenCount * manDensity).toInt()
            val isNotableDate = context.day.isNotableDate(3)
            if (isNotableDate) {
                count *= 2
            }
            if (context.holidays.garlandsVisible) {
                count += 2
            }
            return count
        }
        return 0
    }

    private fun isGoFromSchoolTime(): Boolean {
        val localRealHour = welriVex.context.moment.localRealHour
        // Both bounds are strict, so neither hour 14 nor hour 16 itself counts.
        return localRealHour > 14 && localRealHour < 16
    }

    private fun isGoToSchoolTime(): Boolean {
        val localRealHour = welriVex.context.moment.localRealHour
        return localRealHour > 8 && localRealHour < 9
    }

    private fun onCountChange() {
        val count = men.size
        // Keeps the spawn controller's unit count and the context population in step with men
        // after every add or remove.
        spawnController.unitCount = count
        welriVex.context.population.setCount(count)
    }

    private fun populateBenches() {
        val random = RandomSource.instance
        val densityController = densityController
        val manDensity = densityController.findCurrentDensity()
        val parts = welriVex.benches
        for (benchPart in parts) {
            if (!benchPart.isGoodCondition()) {
                continue
            }
            val count = benchPart.seatCount
            for (i in 0 until count) {
                // Each seat index is tried independently. With seatPopulateMaxChance 0.6 and
                // density 0.5, a seat is filled with probability 0.3.
                if (random.nextDouble() > benchPart.seatPopulateMaxChance * manDensity) {
                    continue
                }
                // Checked per seat because earlier iterations may already have used up the bench's
                // vacancies.
                if (!benchPart.haveVacantSeat()) {
                    continue
                }
                val man = doRandomiseMan(6)
                // The exit listener is attached before the seat is reserved, so onManExit is in
                // place as soon as the man exists.
                man.onExit.addListener(onManExit)
                val seat = benchPart.reserveSeatForIndex(man, i)
                if (seat == null) {
                    CrashReporter.logException(IllegalStateException("seat not found"))
                    continue
                }
                val script = ManBenchScript(benchPart, seat)
                // Makes the script begin with the man already seated instead of walking to the
                // seat.
                script.startSitting = true
                man.runScript(script)
            }
        }
    }

    /**
     * Two people always sit together.
     */
    private fun populateCafe() {
        val cafe = welriVex.cafe
        if (cafe == null || !cafe.isOpen || !cafe.isGoodWeather) {
            return
        }

        val findCurrentExpectedDensity = cafe.findCurrentExpectedDensity()
        val expectedTotal = cafe.chairCount * findCurrentExpectedDensity
        // The count is drawn uniformly within 0.75 of the expected total, and the +0.5 makes the
        // floor below act as rounding. Example: 8 chairs at density 0.5 give 4, then a value in
        // 3.75..5.25, then 3 to 5 after clamping and flooring.
        val maybeCount = RandomUtils.randomFloatInRange(expectedTotal - 0.75f, expectedTotal + 0.75f).toFloat() + 0.5f
        val finalCount = min(cafe.chairCount.toFloat(), max(0f, maybeCount))
        var count = floor(finalCount.toDouble()).toInt()
        // When two or more are due, the paired chairs are filled first, so a couple always sits
        // together.
        if (count >= 2) {
            val chairPair = cafe.chairPair
            spawnManInChair(chairPair[0])
            spawnManInChair(chairPair[1])
            count -= 2
        }
        // Whatever count remains, only one more chair is filled.
        if (count != 0) {
            val chairLocation = cafe.randomiseChair(true)
            spawnManInChair(chairLocation)
        }
    }

    private fun randomiseChairMan(): Man {
        val man = factory.createForType(6)
        // requireSit and a fixed height are set before randomise so that randomising respects
        // them. doRandomiseMan does the same for type 6.
        man.requireSit = true
        man.randomHeight = false
        man.randomise()
        man.onExit.addListener(onManExit)
        return man
    }

    private fun randomiseEntranceLocation(): GateLocation {
        val random = RandomSource.instance
        val entranceCount = welriVex.entranceLocations.size
        // nextDouble is below 1, so the index stays within 0 until entranceCount. An empty
        // entrance list would throw here.
        val index = (entranceCount * random.nextDouble()).toInt()
        return welriVex.entranceLocations[index]
    }

    private fun randomiseRoadSpawnLocation(man: Man): StreetLocation {
        if (man.profileProjection) {
            return randomiseStreetLocation(null)
        }

        val random = RandomSource.instance
        // Half of spawns go to streets and half to avenues. A scene without avenues always uses
        // streets.
        val spawnOnStreet = random.nextDouble() < 0.5 || man.profileProjection || welriVex.avenues.size == 0
        return if (spawnOnStreet) {
            randomiseStreetLocation(null)
        } else {
            randomiseAvenueLocation(null)
        }
    }

    fun afterAdded(man: Man) {
        men.add(man)
        onCountChange()
    }

    fun afterRemoved(man: Man) {
        val index = men.indexOf(man)
        // Only logged; the removal below still runs with the index that was found.
        if (index == -1) {
            logError("Man.dispose(), man not found in WelriVex.men")
        }
        men.removeAt(index)
        onCountChange()
    }

    fun createRandomMan(): Man {
        val man = factory.createAnyone()
        man.randomise()
        man.onExit.addListener(onManExit)
        return man
    }

    fun dispose() {
        // Makes dispose run once, so listeners are not removed twice and the factory and spawn
        // controller are not disposed twice.
        if (this.isDisposed) {
            return
        }
        isDisposed = true
        val contextDeltaEvent = welriVex.context.onChange
        contextDeltaEvent.removeListener(this.onLandscapeContextChange)
        val holidays = welriVex.context.holidays
        holidays.garlandsVisibleEvent.removeListener(onGarlandsVisibleChange)
        factory.dispose()
        spawnController.onSpawn.removeListener(onSpawn)
        spawnController.dispose()
        morozClausController?.dispose()
        morozClausController = null
    }

    protected open fun doRandomiseMan(type: Int): Man {
        var finalType = type
        var man: Man?
        val kidsCondition = isKidsCondition()
        man = null
        // Type -1 means "any". During kid hours a schoolmate is tried first, then a surprise man.
        // If both rolls miss, a type-3 man is made, or a type-1 man during kid hours.
        if (finalType == -1) {
            if (kidsCondition) {
                man = rollSchoolMate()
            }
            if (man == null) {
                man = rollSurpriseMan()
            }

            finalType = if (!kidsCondition) 3 else 1
        }
        if (man == null) {
            man = factory.createForType(finalType)
            // Type 6 men are made to sit and keep a fixed height, the same setup as
            // randomiseChairMan.
            if (finalType == 6) {
                man.requireSit = true
                man.randomHeight = false
            }
            man.randomise()
        }
        return man
    }

    protected open fun doRandomiseRouteFinish(man: Man, start: StreetLocation?, isSchoolMate: Boolean): StreetLocation {
        val random = RandomSource.instance
        val waitAreas = welriVex.waitAreas
        var probe = random.nextDouble()
        // Each wait area adds 20% to the chance of finishing at one. Two areas give 40%, and five
        // or more areas always win this roll.
        if (probe < waitAreas.size * 0.2) {
            val index = RandomUtils.randomIntInRange(0, waitAreas.size - 1)
            val waitArea = waitAreas[index]
            return waitArea.randomizeEntranceLocation()
        }

        if (ClassicManFactory.isOfType(man, 6)) {
            val benches = welriVex.streetBenches
            probe = random.nextDouble()
            // Same 20% per bench rule; a bench finish is taken unless the start was on the
            // same bench, in which case the walk falls through to the road choice below.
            if (probe < benches.size * 0.2) {
                val index = RandomUtils.randomIntInRange(0, benches.size - 1)
                val benchPart = benches[index]
                val location = benchPart.randomizeEntranceLocation(man)
                // not same bench
                if (location != null && (start !is BenchLocation || start.seat.bench !== location.seat.bench)) {
                    return location
                }
            }
        }
        // determine distribution
        // 50% streets
        // 25% avenues
        // 25% gates
        var r1 = 0.5f
        var r2 = 0.75f
        // Schoolmates, and scenes without gates, drop the gate share. This gives 70% streets, 30%
        // avenues and no gates.
        if (isSchoolMate || !welriVex.haveGates()) {
            r1 = 0.7f
            r2 = 1.0f
        }
        if (!welriVex.avenueEntranceEnabled || man.profileProjection) {
            // With avenue entrances off or a profile-projection man, the avenue share is removed.
            // Streets then take everything below r2, for example 75% streets and 25% gates.
            r1 = r2
        }
        val r = random.nextDouble().toFloat()
        var finish: StreetLocation? = null
        if (r < r1) {
            val streetIndices = welriVex.manStreetIndices
            val randomIndex = (streetIndices.size * random.nextDouble()).toInt()
            val streetIndex = streetIndices[randomIndex]
            val street = welriVex.roads[streetIndex] as Street

            // randomise anchor
            var anchor = 2
            if (random.nextDouble() < 0.5) {
                anchor = 1
            }

            // ensure it is far from start
            if (start != null && start.road === street) {
                val startAnchor = start.anchor
                if (startAnchor == anchor) {
                    // Flips 1 to 2 and 2 to 1, so a finish on the start street uses the opposite
                    // end from the start.
                    anchor = 3 - anchor
                }
            }
            finish = randomiseStreetEntrance(street, anchor)
        } else if (r < r2) {
            var index = (welriVex.avenues.size * random.nextDouble()).toInt()
            var avenue = welriVex.avenues[index]

            // ensure it is far from start anyway
            if (start != null && start.road === avenue) {
                // Steps to the next avenue, wrapping around. With a single avenue, this lands on
                // the start avenue again.
                index = (index + 1) % welriVex.avenues.size
                avenue = welriVex.avenues[index]
            }
            finish = randomiseAvenueEntrance(avenue)
        } else if (r < 1) {
            // A gate start is handed to randomiseGate as its argument; otherwise randomiseGate
            // receives null.
            if (start is GateLocation) {
                finish = start
            }
            finish = welriVex.randomiseGate(finish)
        }
        if (finish == null) {
            throw IllegalStateException("Required value was null.")
        }
        return finish
    }

    protected fun doSpawn(entrance: Boolean) {
        val random = RandomSource.instance
        if (entrance) {
            // see if we should enter to cafe
            if (welriVex.cafe != null) {
                // The cafe path takes this spawn completely. The cafe time is rescheduled whether
                // or not a chair was found.
                if (cafeEntranceTime < ticker.lastTickTime) {
                    return enterToCafe().also { scheduleEnterToCafe() }
                }
            }

            // see if we came by car
            if (random.nextDouble() < 0.1 && WelriVex.spawnCars) {
                if (welriVex.carsController != null) {
                    if (welriVex.haveGates()) {
                        return spawnManWithCarRide()
                    }
                }
            }
        }

        // randomise man
        var man = doRandomiseMan(-1)
        man.onExit.addListener(onManExit)
        var isSchoolMate = false
        var isFromSchool = false
        // Type 4 is the type rollSchoolMate creates. These men become schoolmates in the morning
        // window, which changes the finish distribution. In the afternoon window they are marked
        // as coming from school, which rules out a gate entrance.
        if (man.type == 4) {
            if (isGoToSchoolTime()) {
                isSchoolMate = true
            } else {
                isFromSchool = isGoFromSchoolTime()
            }
        }
        // A quarter of entrance spawns try to come out of an entrance gate. A busy gate falls
        // through to the ordinary road route below.
        if (entrance && !isFromSchool && random.nextDouble() < 1 / 4.0) {
            val gate = randomiseEntranceLocation()
            if (!gate.isBusy()) {
                gate.spawn(man)
                return
            }
        }
        // Entrance spawns start at a road end. Spawns from populate start somewhere along a road,
        // so the initial crowd is spread out.
        val start = if (entrance) randomiseRoadEntrance(man) else randomiseRoadSpawnLocation(man)
        val finish = randomiseRouteFinish(man, start, isSchoolMate)
        val route = router.buildRoute(start, finish)
        val script = ManRouteScript(man, route)
        man.runScript(script)
    }

    protected fun isKidsCondition(): Boolean {
        val context = welriVex.context
        val localRealHour = context.moment.localRealHour
        val t = context.weather.feelsLikeTemperature.safeValue
        // Kids appear only from hour 7 to hour 21 inclusive, and only when it feels no colder than
        // -30. An unknown NaN temperature does not block them.
        return if (localRealHour < 7) {
            false
        } else if (localRealHour > 21) {
            false
        } else if (!t.isNaN() && t < -30) {
            false
        } else {
            true
        }
    }

    fun populate(manCount: Int) {
        if (!WelriVex.spawnMen) {
            return
        }
        if (!welriVex.context.weather.temperature.isProvided) {
            return
        }
        populateBenches()
        populateCafe()
        populateWaitAreas()
        // -1 asks for the density-based target. Negative deltas spawn nothing, so populate never
        // removes men.
        val count = if (manCount == -1) findExpectedCount() else manCount
        // men.size only counts men already reported through afterAdded, so bench, cafe and
        // wait-area men count only once they have been added.
        val delta = count - men.size
        var i = 0
        while (i < delta) {
            spawn(false)
            i++
        }
    }

    fun populateWaitAreas() {
        val random = RandomSource.instance
        for (area in welriVex.waitAreas) {
            val densityController = densityController
            val manDensity = densityController.findCurrentDensity()
            // The 1 - random term makes the truncation a random rounding. Saturation 3 at density
            // 0.5 gives 1.5, so a value in 1.5..2.5 yields 2 or 1 with equal chance, averaging
            // 1.5.
            val count = (area.maxSaturation * manDensity + 1 - random.nextDouble()).toInt()
            for (i in 0 until count) {
                val location = area.randomizeSpawnLocation()
                val man = doRandomiseMan(-1)
                man.onExit.addListener(onManExit)
                man.selectStreetLocation(location)
                val script = ManWaitAreaScript(area, man)
                man.runScript(script)
            }
        }
    }

    /**
     * Creates a man of the given type and randomises it.
     */
    fun randomise(type: Int): Man {
        val man = factory.createForType(type)
        man.randomise()
        return man
    }

    /**
     * @param road The avenue or random avenue if null avenue is passed
     */
    fun randomiseAvenueEntrance(road: Avenue?): StreetLocation? {
        // Returns null when avenue entrances are disabled. randomiseRoadEntrance then falls back
        // to a street entrance.
        if (!welriVex.avenueEntranceEnabled) {
            return null
        }
        val avenue: Avenue = road
                ?: welriVex.avenues[(RandomSource.instance.nextDouble() * welriVex.avenues.size).toInt()]
        val l = StreetLocation()
        l.road = avenue
        val anchor = 2
        l.anchor = anchor
        // An avenue entrance always sits at the z2 end with direction 3. The x coordinate is then
        // taken from the avenue line at that z.
        l.direction = 3
        l.z = avenue.z2.toFloat()
        l.x = avenue.getXForZ(l.z, 3)
        return l
    }

    /**
     * @param road The avenue or random avenue if null avenue is passed
     */
    fun randomiseAvenueLocation(road: Avenue?, direction: Int): StreetLocation {
        val random = RandomSource.instance
        val avenue: Avenue = road ?: welriVex.avenues[(random.nextDouble() * welriVex.avenues.size).toInt()]
        val l = StreetLocation()
        l.road = avenue
        var complete = random.nextDouble().toFloat()
        // The z coordinate is interpolated from z2 toward z1. Example: z2 = 0, z1 = 40 and
        // complete 0.25 give z = 10.
        l.z = avenue.z2 + (avenue.z1 - avenue.z2) * complete

        // move off a street crossing the avenue
        val street = welriVex.findStreetForZ(l.z)
        if (street != null) {
            if (random.nextDouble() < 0.5) {
                // If a street crosses at that z, the man is moved just inside the street's z1 or
                // z2 edge, so he does not stand on the crossing.
                l.z = (street.z1 + 1).toFloat()
            } else {
                l.z = (street.z2 - 1).toFloat()
            }
        }

        // With direction 0, neither direction nor x is set here, and they keep whatever
        // StreetLocation starts with.
        if (direction != 0) {
            l.direction = direction
            l.x = avenue.getXForZ(l.z, l.direction)
        }
        return l
    }

    /**
     * get random road start
     */
    fun randomiseRoadEntrance(man: Man): StreetLocation {
        if (man.profileProjection) {
            return randomiseStreetLocation(null)
        }
        var start: StreetLocation? = null
        val random = RandomSource.instance
        // 70% street entrances and 30% avenue entrances, or streets only when avenue entrances are
        // disabled.
        var r1 = if (!welriVex.avenueEntranceEnabled) 1f else 0.7f
        val r = random.nextDouble().toFloat()
        if (r < r1) {
            start = randomiseStreetEntrance(null, -1)
        } else if (r < 1) {
            start = randomiseAvenueEntrance(null)
            if (start == null) {
                start = randomiseStreetEntrance(null, -1)
            }
        }
        if (start == null) {
            throw IllegalStateException("Required value was null.")
        }
        return start
    }

    /**
     * Entrance is already decided
     */
    fun randomiseRouteFinish(man: Man, start: StreetLocation): StreetLocation {
        return randomiseRouteFinish(man, start, false)
    }

    /**
     * Entrance is already decided
     */
    fun randomiseRouteFinish(man: Man, start: StreetLocation, isSchoolmate: Boolean): StreetLocation {
        if (man.profileProjection) {
            if (start.road !is Street) {
                throw IllegalStateException("start.road is not Street for profileProjection")
            }
            // profile projection man must exit from the same street
            val startAnchor = start.anchor
            // The finish is at the opposite end of the start street from the start anchor. An
            // anchor of -1 picks an end at random.
            val anchor = if (startAnchor == -1) {
                if (RandomSource.instance.nextDouble() < 0.5) 1 else 2
            } else if (startAnchor != 1) {
                1
            } else {
                2
            }
            if (start.road !is Street) {
                logError("road is not Street")
            }
            return randomiseStreetEntrance(start.road as Street, anchor)
        }

        return doRandomiseRouteFinish(man, start, isSchoolmate)
    }

    /**
     * Streets on whom men spawn or walk
     */
    fun randomiseStreet(): Street {
        val streetIndices = welriVex.manStreetIndices
        // Picks only among manStreetIndices, so streets missing from that list never get men.
        val randomIndex = (streetIndices.size * RandomSource.instance.nextDouble()).toInt()
        val streetIndex = streetIndices[randomIndex]
        return welriVex.streets[streetIndex]
    }

    /**
     * Random street with random anchor
     */
    fun randomiseStreetEntrance(): StreetLocation {
        return randomiseStreetEntrance(null, -1)
    }

    /**
     * Random street with random anchor
     */
    fun randomiseStreetEntrance(street: Street?): StreetLocation {
        return randomiseStreetEntrance(street, -1)
    }

    /**
     * @param anchor 1 is for x1, 2 is for x2. -1 is random
     * @param street The street or random street if null street is passed
     */
    fun randomiseStreetEntrance(street: Street?, anchor: Int): StreetLocation {
        val random = RandomSource.instance
        val street1: Street = street ?: randomiseStreet()
        val l = StreetLocation()
        l.road = street1
        var finalAnchor = anchor
        if (finalAnchor == -1) {
            finalAnchor = 2
            if (random.nextDouble() < 0.5) {
                finalAnchor = 1
            }
        }
        l.anchor = finalAnchor
        // Anchor 1 starts at x1 facing direction 2, and anchor 2 starts at x2 facing direction 1,
        // so the man always walks inward.
        if (l.anchor == 1) {
            l.x = street1.x1
            l.direction = 2
        } else {
            l.x = street1.x2
            l.direction = 1
        }
        val complete = random.nextDouble().toFloat()
        l.z = street1.z2.toFloat()
        // Example: z1 = 10, z2 = 20 and complete 0.25 give 20 - 10 × 0.75 = 12.5. complete 0 lands
        // on z1.
        l.z += (street1.z1 - street1.z2) * (1 - complete)
        return l
    }

    /**
     * get street location
     * @param road random road if null road is passed
     */
    fun randomiseStreetLocation(road: Street?): StreetLocation {
        val road1: Street = road ?: randomiseStreet()
        val l = StreetLocation()
        l.road = road1
        l.x = road1.randomiseX()
        l.z = road1.randomiseZ()
        l.direction = 2
        if (RandomSource.instance.nextDouble() < 0.5) {
            l.direction = 1
        }
        return l
    }

    fun spawnManInChair(location: CafeChairLocation?) {
        val man = randomiseChairMan()
        // The man is placed directly at the chair without a route or a script.
        man.selectStreetLocation(location)
    }

    fun spawnManWithCarRide() {
        val random = RandomSource.instance
        val man = this.randomise(1)
        val gateLocations = welriVex.gateLocations
        val gateNumber = (gateLocations.size.toFloat() * random.nextDouble()).toInt()
        // A gate that is not a StreetDoorLocation ends the call quietly; the man created above is
        // then not used.
        val gate = gateLocations[gateNumber] as? StreetDoorLocation ?: return
        var direction = 2
        if (random.nextDouble() < 0.5) {
            direction = 1
        }
        val carRide = CarRideToDoorScript(man, gate, direction)
        carRide.isPlay = true
        // The ticker must be set before start, because the script is driven by the scene's frame
        // ticker.
        carRide.ticker = welriVex.context.ticker
        carRide.start()
    }

    fun start() {
        // onSpawn is registered before scheduleSpawn, so the first scheduled spawn is not missed.
        spawnController.onSpawn.addListener(onSpawn)
        populate()
        scheduleSpawn()
        // This sets cafeEntranceTime before any spawn can read it.
        scheduleEnterToCafe()
        updateMorozClausControllerEnabled()
        val context = welriVex.context
        // These are the listeners that dispose removes.
        context.onChange.addListener(this.onLandscapeContextChange)
        context.holidays.garlandsVisibleEvent.addListener(onGarlandsVisibleChange)
    }

    private val onSpawn = EventListener<Any?> {
        // Each spawn schedules the next one, which keeps the spawn loop running until dispose
        // removes this listener.
        spawn(true)
        scheduleSpawn()
    }

    private fun scheduleEnterToCafe() {
        val cafe = welriVex.cafe ?: return
        val cafeDensity = cafe.findCurrentExpectedDensity()
        val thinkTime = 1 / cafeDensity
        val stayTime = cafe.stayRange.random()
        // Example: density 0.5 gives a think time of 2. With a stay of 60000 and 8 chairs, the
        // next cafe entrance comes 2 × 60000 / 8 = 15000 after the last tick.
        cafeEntranceTime = ticker.lastTickTime + thinkTime * stayTime / cafe.chairCount
    }

    private fun scheduleSpawn() {
        val count = findExpectedCount()
        // The target count and average lifetime are refreshed before every schedule call, so
        // changes in density or dates take effect on the next spawn.
        spawnController.averageUnitLife = AVERAGE_MAN_LIFE.toFloat()
        spawnController.expectedUnitCount = count
        spawnController.schedule()
    }

    private fun updateMorozClausControllerEnabled() {
        val holidays = welriVex.context.holidays
        val enabled = holidays.garlandsVisible
        if (enabled && morozClausController == null) {
            morozClausController = MorozClausController(this)
        }
        morozClausController?.setEnabled(enabled)
    }

    companion object {
        private const val AVERAGE_MAN_LIFE = 20000L
    }

    fun populate() {
        populate(-1)
    }

    fun randomiseAvenueEntrance(): StreetLocation? {
        return randomiseAvenueEntrance(null)
    }

    /**
     * @param avenue The avenue or random avenue if null avenue is passed
     */
    fun randomiseAvenueLocation(avenue: Avenue?): StreetLocation {
        return randomiseAvenueLocation(avenue, 0)
    }

    fun randomiseRoute(start: StreetLocation, finish: StreetLocation): ArrayList<StreetLocation> {
        return router.buildRoute(start, finish)
    }

    private fun rollBear(): Man? {
        val random = RandomSource.instance
        val context = welriVex.context
        // A notable date gives a 20% chance of a type-5 man. If that misses, visible garlands give
        // a further 10% chance.
        if (context.day.isNotableDate(3) && random.nextDouble() < 0.2) {
            val man = factory.createForType(5)
            man.randomise()
            return man
        }
        if (context.holidays.garlandsVisible && random.nextDouble() < 0.1) {
            val man = factory.createForType(5)
            man.randomise()
            return man
        }
        return null
    }

    private fun rollSchoolMate(): Man? {
        val random = RandomSource.instance
        if (isGoToSchoolTime()) {
            if (random.nextDouble() < 0.5) {
                val man = factory.createForType(4)
                man.randomise()
                return man
            }
        } else if (isGoFromSchoolTime()) {
            if (random.nextDouble() < 0.5) {
                val man = factory.createForType(4)
                man.randomise()
                return man
            }
        }
        return null
    }

    protected fun rollSurpriseMan(): Man? {
        return rollBear()
    }

    fun spawn(entrance: Boolean) {
        doSpawn(entrance)
    }

    private val onManExit: EventListener<Actor2dEvent> = object : EventListener<Actor2dEvent> {
        override fun onEvent(event: Actor2dEvent?) {
            val man = (event as Actor2dEvent).actor as Man
            // The listener removes itself first, so a man that exits twice is not disposed twice
            // through this path.
            man.onExit.removeListener(this)
            // Only men still attached to the scene are removed from it. Every exiting man is
            // disposed either way.
            if (welriVex.isChild(man)) {
                welriVex.removeActor(man)
            }
            man.dispose()
        }
    }
}
