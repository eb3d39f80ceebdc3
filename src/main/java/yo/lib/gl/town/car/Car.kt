/*
 * Drives a car actor along its street lane. It keeps a gap to the nearest car ahead in the same
 * direction and brakes for an optional point of interest. On start the car finds that car ahead
 * and listens to its state changes, so the car ahead starting to drive schedules this car's own
 * restart; the listener moves on each start and is removed on dispose. Each tick the driving state
 * (0) derives a target speed and acceleration from braking distances, while the stopped state (1)
 * counts down honk and restart timers.
 */
package yo.lib.gl.town.car

import app.core2.DirectionMath
import app.render.Vector2
import random.RandomUtils
import kotlin.math.abs
import kotlin.math.min
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.street.WelriVex
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.vehicle.StreetVehicle
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent

open class Car(welriVex: WelriVex, symbolName: String) : StreetVehicle(welriVex, symbolName, SYMBOL_SCALE) {
    @JvmField
    protected var beaconLight: BeaconLight? = null
    private var isBeaconOn = false
    /**
     * Set by a tap while driving; makes the tick aim for zero speed and, once stopped, schedule a
     * restart after requestedStopDelayMs.
     */
    private var isStopRequested = false
    private var poi: StreetLocation? = null
    /**
     * Nearest same-direction car ahead, found on start; onPreviousCarStateChange stays attached to
     * it until the next start or dispose.
     */
    private var previousCar: Car? = null
    @JvmField
    var onPoiStop = EventSignal<Any>()
    /**
     * -1 means no restart is scheduled; any other value counts down in the stopped branch of tick,
     * which calls start() when it drops below zero.
     */
    private var startDelayMs = -1L
    private var requestedStopDelayMs = -1L
    /**
     * NaN means no point of interest; otherwise the x at which the car must come to a stop.
     */
    private var poiX = Float.NaN
    /**
     * -1 means idle; set when the car stops behind a stopped car, and the stopped branch honks
     * once when it runs out.
     */
    private var previousCarStopHonkToleranceMs = -1L
    private val tempCars = ArrayList<Car>()
    /**
     * -1 keeps the flasher lamp on airLight; any other value is a colour int used to tint the lamp
     * in doUpdateLight.
     */
    @JvmField
    protected var flasherColor = -1
    private var safeStopDistance = 0f
    private var safeDriveDistance = 0f

    // When the car in front starts driving, schedule this car to follow it after a short random delay
    private val onPreviousCarStateChange: EventListener<ActorEvent> = EventListener { e ->
        val vse = e as VehicleStateChangeEvent
        if (vse.state == 0 && state == 1) {
            // 20% start at once; the rest wait up to 2 s, and 1% of those wait 5 to 15 s instead.
            if (Math.random() < 0.2) {
                startDelayMs = 0L
            } else {
                startDelayMs = (Math.random() * 2000).toLong()
                if (Math.random() < 0.01) {
                    startDelayMs = ((5 + Math.random() * 10) * 1000).toLong()
                }
            }
        }
    }

    init {
        val unit = landscapeVectorScale.toDouble()
        // Random per car, so queues are unevenly spaced: stop gap 20 to 100 and drive gap 50 to
        // 100 units, both multiplied by landscapeVectorScale.
        safeStopDistance = ((20 + 80 * Math.random()) * unit).toFloat()
        safeDriveDistance = ((50 + Math.random() * 50.0) * unit).toFloat()

        setVectorGroundLightPoint(35f, 12f)
    }

    /**
     * Picks the closest car on the street that has the same direction and whose worldX lies ahead;
     * with direction 2, ahead means larger worldX. Example: this car at 100 and same-direction
     * cars at 150 and 300 give the one at 150. Returns null when no car is ahead.
     */
    private fun findPreviousCar(): Car? {
        var best: Car? = null
        var bestDistance = Float.MAX_VALUE

        for (actor in checkNotNull(lane).street.actors) {
            if (actor !is Car || actor === this) {
                continue
            }
            if (direction != actor.direction) {
                continue
            }
            val inFront = (actor.worldX > worldX) == (direction == 2)
            if (!inFront) {
                continue
            }
            val distance = abs(actor.worldX - worldX)
            if (best == null || distance < bestDistance) {
                best = actor
                bestDistance = distance
            }
        }

        return best
    }

    private fun handlePoiStop() {
        val e = ActorEvent(EVENT_POI_STOP, this)
        onPoiStop.dispatch(e)
    }


    override fun doAdded() {
        super.doAdded()
        updateBeaconVisibility()
    }

    override fun doDispose() {
        // Detaches from the car ahead so its state changes no longer reach this disposed car.
        previousCar?.onStateChange?.remove(onPreviousCarStateChange)
        super.doDispose()
    }

    /**
     * Returns the x position near startX where the car can be placed without overlapping
     * the cars driving in the same direction on the street.
     */
    override fun doFindVacantX(startX: Float): Float {
        tempCars.clear()

        for (actor in checkNotNull(lane).street.actors) {
            if (actor !is Car || actor === this) {
                continue
            }
            if (direction != actor.direction) {
                continue
            }
            // Insertion sort that keeps tempCars ordered front to back along their travel
            // direction, because the new car goes before the first car it is ahead of. Example,
            // direction 2, with cars met at 100, 300 and 200: [100], then [300, 100], then [300,
            // 200, 100].
            var i = 0
            val length = tempCars.size
            while (i < length) {
                val forward = (actor.worldX > tempCars[i].worldX) == (actor.direction == 2)
                if (forward) {
                    break
                }
                i++
            }
            tempCars.add(i, actor)
        }

        // Walks the cars front to back; whenever the candidate falls inside a car's required gap,
        // it moves behind that car, and the cars further back are then checked against the new
        // position.
        var pos = startX
        val directionSign = DirectionMath.directionToSign(direction)
        var i = 0
        val length = tempCars.size
        while (i < length) {
            val car = tempCars[i]
            // Positive when the car lies ahead of pos by more than both half widths plus this
            // car's safeDriveDistance.
            val closeHeck = directionSign * (car.worldX - pos) - (boundsWidth / 2 + car.boundsWidth / 2 + safeDriveDistance)
            if (closeHeck > 0) {
                i++
                continue
            }
            // Positive when the car lies behind pos by more than both half widths plus that car's
            // own safeDriveDistance.
            val fartHeck = directionSign * (pos - car.worldX) - (car.boundsWidth / 2 + boundsWidth/2 + car.safeDriveDistance)
            if (fartHeck > 0) {
                i++
                continue
            }
            // Example with a sign of +1, both widths 40 and both safeDriveDistance values 60: the
            // gap is 100. A car at 150 with pos 120 fails both checks (30−100 and −30−100), so pos
            // becomes 150−100 = 50.
            pos = car.worldX - (boundsWidth / 2 + car.boundsWidth / 2 + safeDriveDistance) * directionSign
            i++
        }

        return pos
    }

    override fun doTap(e: DisplayEvent) {
        super.doTap(e)
        // A tap while driving asks for a stop, with a restart delay drawn from MANUAL_STOP_RANGE
        // (60 000 to 90 000), which the tick countdown treats as milliseconds.
        if (state == 0) {
            isStopRequested = true
            requestedStopDelayMs = RandomUtils.randomInRange(MANUAL_STOP_RANGE).toLong()
        }
        // A tap while stopped restarts the car, unless the car ahead is also stopped within
        // safeStopDistance.
        if (state == 1) {
            val previousCar = previousCar
            if (previousCar != null && previousCar.state == 1) {
                val distanceToPreviousCar = getDistance(previousCar, this)
                if (distanceToPreviousCar <= safeStopDistance) return
            }
            start()
        }
    }

    override fun doUpdateLight() {
        super.doUpdateLight()

        val cabinDob = container.getChildByNameOrNull("cabin")
        if (cabinDob != null) {
            doUpdateCabinLight(cabinDob)
        }

        val flasher = container.getChildByNameOrNull("flasher")
        if (flasher != null && flasher.isVisible) {
            var body: DisplayObject?
            var lamp: DisplayObject?
            if (flasher is DisplayObjectContainer) {
                body = flasher.getChildByNameOrNull("body")
                lamp = flasher.getChildByNameOrNull("lamp")
            } else {
                body = null
                lamp = null
            }
            if (body == null) {
                body = flasher
            }
            body.setColorTransform(light)
            if (lamp != null) {
                var ctv = airLight
                // A set flasherColor replaces airLight with a transform from
                // requestColorTransform, filled with that colour and then multiplied by light.
                if (flasherColor != -1) {
                    ctv = requestColorTransform()
                    ColorMatrixUtil.setColorFromInt(ctv, flasherColor, 0f)
                    ColorMatrixUtil.multiplyColor(ctv, light)
                }
                lamp.setColorTransform(ctv)
            }
        }
        if (beaconLight != null) {
            updateBeaconLight()
        }
    }

    fun setBeaconOn(isBeaconOn: Boolean) {
        if (this.isBeaconOn == isBeaconOn) {
            return
        }
        this.isBeaconOn = isBeaconOn
        updateBeaconVisibility()
    }

    fun setPoi(poi: StreetLocation?) {
        val vectorScale = landscapeView.vectorScale
        // Clears any earlier point of interest first, so a null or rejected poi leaves the car
        // with none.
        this.poi = null
        poiX = Float.NaN
        if (poi == null) {
            return
        }

        val dirScale = directionSign
        // Only a poi more than 50 vectorScale units ahead in the travel direction is kept.
        // Example: screen x 200, vectorScale 1 and dirScale +1 give pos 250; a poi at 240 gives
        // dist −10 and is ignored, while a poi at 300 is kept.
        val pos = getScreenX() + vectorScale * 50 * dirScale
        val poiX = poi.x
        val dist = dirScale * (poiX - pos)
        if (dist > 0) {
            this.poi = poi
            this.poiX = poiX
        }
    }

    override fun start() {
        super.start()
        // Detaches from the old car ahead before searching again, so the listener is not left on a
        // car that is no longer in front.
        previousCar?.onStateChange?.remove(onPreviousCarStateChange)
        val previousCar = findPreviousCar()
        this.previousCar = previousCar
        previousCar?.onStateChange?.add(onPreviousCarStateChange)
    }

    override fun stop() {
        // Clears a pending manual stop and any scheduled restart; a caller that wants a restart
        // sets startDelayMs after this call.
        isStopRequested = false
        startDelayMs = -1L
        super.stop()
    }

    override fun tick(deltaMillis: Long) {
        super.tick(deltaMillis)
        val landscapeVectorScale = landscapeVectorScale
        var isStopRequired = false
        if (state == 0) {

            val x = getScreenX()
            val dirScale = directionSign
            var targetSpeed = preferredVx
            var acceleration = preferredAcceleration

            if (isStopRequested) {
                targetSpeed = 0f
            }

            if (!poiX.isNaN()) {
                val distanceToPoi = dirScale * (poiX - x)
                // The poi has been passed: stop, forget it, notify onPoiStop listeners and skip
                // the rest of this tick.
                if (distanceToPoi < 0) {
                    stop()
                    poi = null
                    poiX = Float.NaN
                    handlePoiStop()
                    return
                }
                val vx = vx
                // Braking distance v²/(2a) at the preferred deceleration. Example: vx 0.2 and
                // preferredAcceleration 0.001 give 20. With 10 left to the poi, acceleration
                // becomes 0.04/10/2 = 0.002, so the car stops in the remaining distance, and its
                // target speed is capped to a crawl.
                val breakingDistance = vx * vx / preferredAcceleration / 2
                if (distanceToPoi < breakingDistance) {
                    acceleration = vx * vx / distanceToPoi / 2
                    targetSpeed = min(targetSpeed, 0.01f * landscapeVectorScale)
                }
            }

            val previousCar = this.previousCar
            if (previousCar != null) {
                val distanceToPreviousCar = getDistance(previousCar, this)
                val vx = vx
                val targetVx = previousCar.vx
                val dvx = vx - targetVx
                // Distance needed to shed the speed difference to the car ahead at the current
                // acceleration, which may already be the poi-adjusted value.
                val breakingDistance = dvx * dvx / acceleration / 2
                // Inside the stop gap plus that distance, speed is capped at the car ahead's. If
                // the closing speed cannot be shed before the stop gap, deceleration is raised to
                // fit the remaining gap.
                if (distanceToPreviousCar <= safeStopDistance + breakingDistance) {
                    targetSpeed = min(targetSpeed, targetVx)
                    if (dvx > 0) {
                        if (breakingDistance > distanceToPreviousCar - safeStopDistance) {
                            acceleration = dvx * dvx / (distanceToPreviousCar - safeStopDistance) / 2
                        }
                    }
                    // Once the cap is no faster than the current speed and the car ahead is
                    // stopped, this car may stop when its speed becomes negligible.
                    if (targetSpeed <= this.vx) {
                        isStopRequired = previousCar.state == 1
                    }
                }

            }

            val dt = deltaMillis.toFloat()
            this.tickSpeed(dt, targetSpeed, acceleration)
            this.tickMotion(dt)
            if (abs(this.vx) < 0.0001f * landscapeVectorScale) {
                if (isStopRequested) {
                    this.stop()
                    // Assigned after stop(), which resets startDelayMs to -1, so the car restarts
                    // by itself after the requested delay.
                    startDelayMs = requestedStopDelayMs
                } else if (isStopRequired) {
                    // Starts a honk countdown scaled by landscapeVectorScale; the stopped branch
                    // honks once when it runs out.
                    previousCarStopHonkToleranceMs = ((1000f + Math.random() * 5f) * landscapeVectorScale).toLong()
                    this.stop()
                }
            }
        } else if (state == 1) {
            if (previousCarStopHonkToleranceMs != -1L) {
                previousCarStopHonkToleranceMs -= deltaMillis
                if (previousCarStopHonkToleranceMs < 0L) {
                    previousCarStopHonkToleranceMs = -1L
                    honk(null)
                }
            }

            // Counts down only when a restart is scheduled; the beacon tick below still runs.
            if (startDelayMs != -1L) {
                startDelayMs -= deltaMillis
                if (startDelayMs < 0L) {
                    startDelayMs = -1L
                    start()
                }
            }
        }

        // The beacon animates in both states, but only while visible.
        if (beaconLight != null && beaconLight!!.isVisible) {
            beaconLight!!.tick(deltaMillis)
        }
    }

    protected fun updateBeaconLight() {
        val beaconLight = beaconLight ?: return
        // The beacon takes the current airLight matrix, and ctvUpdated tells it that the matrix
        // changed.
        ColorMatrixUtil.copyMatrix(airLight, beaconLight.ctv)
        beaconLight.ctvUpdated()
    }

    protected fun updateBeaconVisibility() {
        val beaconLight = beaconLight ?: return
        // A hidden beacon skips the colour update; the update is applied again when the beacon is
        // turned on.
        beaconLight.isVisible = isBeaconOn
        if (isBeaconOn) {
            updateBeaconLight()
        }
    }

    protected open fun doUpdateCabinLight(dob: DisplayObject) {
        dob.setColorTransform(airLight)
    }

    companion object {
        const val SYMBOL_SCALE = 0.85f
        const val EVENT_POI_STOP = "poiStop"

        const val RED_FLASHER_COLOR = 16731722
        const val BLUE_FLASHER_COLOR = 7382783

        private val MANUAL_STOP_RANGE = Vector2(60_000f, 90_000f)

        /**
         * Gap between the two cars' bounds, with c1 expected to be the car ahead. Example,
         * direction 2: c1 at 300 and c2 at 200, both 40 wide, give 300−200−20−20 = 60; overlapping
         * cars give a negative result.
         */
        private fun getDistance(c1: Car, c2: Car): Float {
            val px1: Float
            val px2: Float
            if (c1.direction == 2) {
                px1 = c1.getScreenX()
                px2 = c2.getScreenX()
            } else {
                px1 = c2.getScreenX()
                px2 = c1.getScreenX()
            }
            return px1 - px2 - c1.boundsWidth / 2 - c2.boundsWidth / 2
        }
    }
}
