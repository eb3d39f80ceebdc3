/*
 * Moves a man between a street door and a car, in a direction set by where. HOME spawns a car at
 * once, walks the man from the car to the door and runs a door script. AWAY waits random delays,
 * runs the door script to bring him out, and boards him once both he and the car are ready. Car
 * and door-script events change state. doTick counts down the IDLE delays, moves the man along z
 * while BOARDING, and in CAR_WAIT_TO_START starts the car and finishes. A detach of the captured
 * welriVex cancels the script, and doFinish unhooks the listeners and disposes the man.
 */
package yo.lib.gl.town.man

import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetDoorScript
import yo.lib.gl.town.street.WelriVex
import yo.lib.gl.town.street.StreetLocation

class CarRideToDoorScript(private var man: Man, private val doorLocation: StreetDoorLocation, val where: Int) : Script() {

    companion object {
        /**
         * arrives by car and goes in through the door
         */
        const val HOME = 1
        /**
         * comes out of the door and leaves by car
         */
        const val AWAY = 2
        /**
         * walking between the door and the car
         */
        const val BOARDING = 2
        /**
         * inside the car
         */
        const val CABIN = 3
        /**
         * car waits before leaving
         */
        const val CAR_WAIT_TO_START = 4

        const val IDLE = HOME
    }

    private var state = IDLE

    /**
     * Bounds of the boarding walk: index 1 is the door end (k = 0) and index 2 the car end (k = 1)
     * for y, z and scale.
     */
    private var boardingY1 = 0f
    private var boardingY2 = 0f
    private var boardingZ1 = 0f
    private var boardingZ2 = 0f
    private var boardingScale1 = 0f
    private var boardingScale2 = 0f


    private var haveCar = false
    private lateinit var car: Car

    /**
     * Countdowns in milliseconds, read only in the IDLE branch of doTick; a value above zero is
     * pending and fires once when it drops to zero or below.
     */
    private var carSpawnDelayMs = 0f
    private var manExitDelayMs = 0f
    private var nextDoorTryDelayMs = 0f
    /**
     * Counted down in milliseconds only while state is CAR_WAIT_TO_START.
     */
    private var carTakeoffDelay = 0f

    /**
     * AWAY boarding needs both flags, set by the car's POI stop and by the door script finishing,
     * in either order; validateBoarding starts boarding when the second one arrives.
     */
    private var isCarReadyForBoarding = false
    private var isManReadyForBoarding = false
    /**
     * Captured at construction so the detach listener is removed from the same instance it was
     * added to.
     */
    private val welriVex: WelriVex = man.welriVex

    private val onWelriVexDetach = EventListener<Any> {
        this.cancel()
    }

    /**
     * Runs when the AWAY walk reaches the car: the man leaves the scene and is disposed, and the
     * car waits 500 to 2500 ms before driving off. Throws if the man is not a child of welriVex.
     */
    private fun handleCabinEnter() {
        if (!man.welriVex.isChild(man)) {
            throw RuntimeException("Man doesn't belong to WelriVex")
        }
        man.welriVex.removeActor(man)
        man.dispose()
        state = CAR_WAIT_TO_START
        carTakeoffDelay = randomiseCarTakeoffDelay()
    }


    /**
     * In HOME the door script ends the ride: the man has gone inside, so the car only waits and
     * leaves. In AWAY it marks the man as out and ready to board. A cancelled door script changes
     * nothing.
     */
    private val onDoorScriptFinish = EventListener<Script.ScriptEvent> { me ->
        val script = me.script as StreetDoorScript
        if (script.isCancelled) return@EventListener
        if (where == HOME) {
            state = CAR_WAIT_TO_START
            carTakeoffDelay = randomiseCarTakeoffDelay()
            return@EventListener
        }
        isManReadyForBoarding = true
        validateBoarding()
    }

    /**
     * Fires when the car stops at the door POI: HOME starts the walk from car to door at once,
     * while AWAY only marks the car as ready.
     */
    private val onCarPoiStop = EventListener<Any> {
        if (where == HOME) {
            startHomeBoarding()
            return@EventListener
        }
        isCarReadyForBoarding = true
        validateBoarding()
    }

    /**
     * The car enters on the first lane of the door's car street at anchor 1 and drives to
     * doorLocation, where its stop triggers onCarPoiStop.
     */
    private fun spawnCar() {
        val carsController = man.welriVex.carsController!!
        val car = carsController.factory.randomise()
        this.car = car
        haveCar = true
        val pos = StreetLocation()
        pos.lane = doorLocation.carStreet.lanes[0]
        pos.anchor = 1

        car.setStreetLocation(pos)
        car.setPoi(doorLocation)
        car.onPoiStop.add(onCarPoiStop)
        car.start()
    }

    /**
     * The walk to the car starts at the man's current z and ends just past the car; direction 4,
     * set by startDoorScript, makes doTick end the walk when z reaches boardingZ2 or less.
     */
    private fun startAwayBoarding() {
        state = BOARDING
        boardingZ1 = man.worldZ
        boardingZ2 = car.worldZ + 0.1f
        man.body.animationName = "walk"
        man.body.startAnimation()
        man.body.play = true
        man.isBigThreat = true
        man.canDragUp = false
        boardingScale1 = man.scale
    }

    /**
     * In HOME the door script walks the man in from his current z with direction 3. In AWAY he is
     * first placed at the door, and the script walks him out to one unit before road.z1 with
     * direction 4.
     */
    private fun startDoorScript() {
        val scenario = StreetDoorScript(doorLocation, man)
        if (where == HOME) {
            man.direction = 3
            scenario.doorScript.z2 = man.worldZ
            scenario.onFinishSignal.add(onDoorScriptFinish)
            runSubScript(scenario)
            return
        }
        man.selectStreetLocation(doorLocation)
        man.direction = 4
        scenario.doorScript.z2 = doorLocation.road.z1 - 1f
        scenario.onFinishSignal.add(onDoorScriptFinish)
        runSubScript(scenario)
    }

    /**
     * The man appears at the car end of the walk (boardingZ2, boardingY2, boardingScale2) and
     * walks towards the door; boardingScale1 keeps his scale from before this step, so the scale
     * grows back to it as k falls to 0.
     */
    private fun startHomeBoarding() {
        state = BOARDING
        boardingScale1 = man.scale
        boardingZ1 = doorLocation.road.z1 - 1f
        boardingZ2 = car.worldZ + 0.1f

        man.updateZSpeed()
        man.worldX = doorLocation.x
        man.worldZ = boardingZ2
        man.worldY = boardingY2
        man.scale = boardingScale2

        man.direction = 3
        man.body.selectArmature("Back")
        man.body.animationName = "walk"
        man.body.startAnimation()
        man.body.play = true
        if (!man.welriVex.isChild(man)) man.welriVex.addActor(man)
    }

    /**
     * A busy door is retried after 5000 ms through the IDLE branch of doTick, so the state must be
     * IDLE for the retry to run.
     */
    private fun tryDoor() {
        if (!doorLocation.isBusy()) {
            startDoorScript()
        } else {
            nextDoorTryDelayMs = 5000f
        }
    }

    private fun validateBoarding() {
        if (!(isManReadyForBoarding && isCarReadyForBoarding)) return
        startAwayBoarding()
    }

    override fun doFinish() {
        welriVex.onDetach.remove(onWelriVexDetach)
        if (haveCar) {
            car.onPoiStop.remove(onCarPoiStop)
            haveCar = false
        }
        if (man.welriVex.isChild(man)) {
            man.welriVex.removeActor(man)
        }
        if (!man.isDisposed) man.dispose()
    }

    /**
     * boardingY1 stays 0 and boardingY2 is 20 times vectorScale, so the man rises and shrinks to
     * 70% as he nears the car; e.g. with vs = 1 and scale 1, halfway gives y = 10 and scale 0.85.
     */
    override fun doStart() {
        welriVex.onDetach.add(onWelriVexDetach)
        val vs = man.landscapeView.vectorScale

        state = IDLE
        boardingY1 = 0f
        boardingY2 = 20 * vs
        boardingScale2 = man.scale * 0.7f

        if (where == HOME) {
            spawnCar()
        } else {
            // In AWAY the man and the car start independently, after random delays of 0 to 1000
            // ms.
            manExitDelayMs = (Math.random() * 1000).toFloat()
            carSpawnDelayMs = (Math.random() * 1000).toFloat()
        }
    }

    override fun doTick(dt: Long) {
        if (state == IDLE) {

            // still expecting boarding start
            if (manExitDelayMs > 0) {
                manExitDelayMs -= dt

                if (manExitDelayMs <= 0) {
                    tryDoor()
                }
            }

            // still expecting boarding - check car spawn delay
            if (carSpawnDelayMs > 0) {
                carSpawnDelayMs -= dt

                if (carSpawnDelayMs <= 0) {
                    spawnCar()
                }
            }

            // still expecting boarding - check door try delay
            if (nextDoorTryDelayMs > 0) {
                nextDoorTryDelayMs -= dt

                if (nextDoorTryDelayMs <= 0) {
                    tryDoor()
                }
            }
            return
        }

        // boarding
        if (state == BOARDING) {
            // The step is vz times dt, so the direction of motion comes from the sign of vz.
            val dz = man.vz * dt
            var z = man.worldZ + dz
            if (man.direction == 3) {
                // walking from the car to the door
                if (z >= boardingZ1) {
                    // At the door end IDLE is set before tryDoor, so that a busy door can be
                    // retried by the IDLE countdown.
                    state = IDLE
                    tryDoor()
                    z = boardingZ1
                }
            } else if (man.direction == 4) {
                // walking to the car
                if (z <= boardingZ2) {
                    state = CABIN
                    man.body.stopAnimation()
                    handleCabinEnter()
                    return
                }
            }
            // k uses the position before this step, so y and scale lag one tick behind z; e.g. Z1
            // = 10, Z2 = 4 and worldZ = 7 give k = 0.5. On reaching the door the clamped z is
            // still applied here.
            val k = (man.worldZ - boardingZ1) / (boardingZ2 - boardingZ1)
            man.worldY = boardingY1 + (boardingY2 - boardingY1) * k
            man.scale = boardingScale1 + (boardingScale2 - boardingScale1) * k
            man.worldZ = z
        }
        // Runs after the man is inside or in the cabin; a disposed car is not restarted, but the
        // script still finishes.
        if (state == CAR_WAIT_TO_START) {
            carTakeoffDelay -= dt.toFloat()
            if (carTakeoffDelay <= 0) {
                state = IDLE
                if (!car.isDisposed) {
                    car.start()
                }
                finish()
            }
        }
    }

    private fun randomiseCarTakeoffDelay(): Float {
        // 2r + 0.5 with r in [0, 1) gives 0.5 to 2.5, so the delay is from 500 up to 2500 ms.
        return ((2 * Math.random() + 0.5) * 1000).toFloat()
    }
}
