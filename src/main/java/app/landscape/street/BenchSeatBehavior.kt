/*
 * Decides how townspeople move between a bench, a house door and a street gate, and keeps one busy
 * flag that marks the door as in use and mirrors it onto the gate. Arriving men go through
 * createEntryScript, which sends them either to a reserved seat or through the door. Men leaving
 * the bench are handled by the exit handler, and men spawned at the door by the spawn handler.
 * Neither handler takes effect until attach installs it. Door scripts and exit routes raise the
 * flag on start and lower it on finish through setBusyState.
 */
package app.landscape.street

import app.core2.logError
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import rs.lib.mp.script.ScriptQueue
import yo.lib.gl.town.bench.BenchLocation
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.bench.BenchSeat
import yo.lib.gl.town.man.DoorScript
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.DoorLocation
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation

class BenchSeatBehavior(
    private var street: Street,
    private var bench: BenchPart,
    private var doorLocation: DoorLocation,
    private var gateLocation: GateLocation,
    private val baseZ: Float
) {
    /**
     * True while a door or exit-route script is running; it changes only through setBusyState,
     * which also pushes it to the gate.
     */
    private var busy = false
    private val exitHandler: BenchPart.ExitHandler
    private val spawnHandler: DoorLocation.SpawnHandler

    init {
        exitHandler = object : BenchPart.ExitHandler {
            override fun onExit(seat: BenchSeat, man: Man) {
                // A man leaving the bench goes back into the house with even odds, but only when
                // the door is free; otherwise he walks to the street.
                val script = if (Math.random() < 0.5 && !busy) {
                    createExitRouteScript(seat)
                } else {
                    createRoadRouteScript(seat)
                }
                man.runScript(script)
            }
        }

        spawnHandler = DoorLocation.SpawnHandler { location, man -> onDoorSpawn(location, man) }
    }

    /**
     * The route goes from the seat front, two units toward smaller z, across to the door's x, then
     * onto the street at a randomised z. If it ends uncancelled, the man continues to a random
     * gate.
     */
    private fun createRoadRouteScript(seat: BenchSeat): ManRouteScript {
        val man = seat.man
        val street = street
        val door = doorLocation.door

        val list = ArrayList<StreetLocation>()
        list.add(StreetLocation().apply {
            x = seat.x
            z = bench.z
        })
        list.add(StreetLocation().apply {
            x = seat.x
            z = bench.z - 2
        })
        list.add(StreetLocation().apply {
            // This spreads the x around the door: 0.5 minus a random in [0, 1) lies in (-0.5,
            // 0.5], so with enterRadius 8 the offset falls in (-8, 8].
            x = (door.enterScreenPoint.x + door.enterRadius * 2 * (0.5f - Math.random())).toFloat()
        })
        list.add(StreetLocation().apply {
            road = street
            z = street.randomiseZ()
        })

        val routeScript = ManRouteScript(man, list)
        routeScript.onFinishCallback = object : Script.Callback {
            override fun onEvent(s: Script) {
                if (s.isCancelled) return
                walkToRandomGate(man)
            }
        }
        return routeScript
    }

    /**
     * Builds a route from this behavior's gate to a randomised finish using the men controller's
     * router, and runs it at once; a finish equal to the start is only logged.
     */
    private fun walkToRandomGate(man: Man?) {
        val welriVex = man!!.welriVex
        val menController = welriVex.menController

        val start = gateLocation
        val finish = menController.randomiseRouteFinish(man, start)
        if (finish === start) {
            logError("start == finish")
        }
        val list = ArrayList<StreetLocation>()
        menController.router.buildRoute(start, finish, list)
        val routeScript = ManRouteScript(man, list)

        man.runScript(routeScript)
    }

    /**
     * The route leads back to the door: seat front, two units toward smaller z, then the door's x.
     * The door flag is raised for the walk, and DoorWalkCallback takes the man inside when it
     * finishes.
     */
    private fun createExitRouteScript(seat: BenchSeat): ManRouteScript {
        if (busy) {
            logError("Door is busy")
        }

        val man = checkNotNull(seat.man)
        val list = ArrayList<StreetLocation>()
        list.add(StreetLocation().apply {
            x = seat.x
            z = bench.z
        })
        list.add(StreetLocation().apply {
            x = seat.x
            z = bench.z - 2
        })

        val door = doorLocation.door
        list.add(StreetLocation().apply {
            x = (door.enterScreenPoint.x + door.enterRadius * 2 * (0.5 - Math.random())).toFloat()
        })

        val routeScript = ManRouteScript(man, list)
        routeScript.onFinishCallback = DoorWalkCallback(man, this)
        routeScript.onStartSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusyState(true)
            }
        })
        routeScript.onFinishSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusyState(false)
            }
        })
        return routeScript
    }

    private class DoorWalkCallback(private val man: Man, private val behavior: BenchSeatBehavior) : Script.Callback {
        override fun onEvent(s: Script) {
            if (s.isCancelled) return

            val doorScript = DoorScript(man, behavior.getDoorLocation())
            doorScript.direction = 3
            man.runScript(doorScript)
        }
    }

    /**
     * Used for a man just spawned at the door. The door script carries him to z2 = bench.z, then
     * the route starts where he stands, lines him up with the seat x and seats him. Its own
     * listeners cover only the door step.
     */
    private fun createSitDoorScript(seat: BenchSeat?): ScriptQueue {
        if (busy) {
            logError("Door is busy")
        }
        val man = seat!!.man

        val queue = ScriptQueue()
        val doorScript = DoorScript(man, doorLocation)
        doorScript.direction = 4
        doorScript.z2 = bench.z
        doorScript.onStartSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusyState(true)
            }
        })
        doorScript.onFinishSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusyState(false)
            }
        })
        queue.add(doorScript)

        val list = ArrayList<StreetLocation>()
        list.add(StreetLocation().apply {
            x = seat.x
        })
        list.add(BenchLocation(null, seat))
        val routeScript = ManRouteScript(man, list)
        routeScript.startFromCurrentLocation = true
        queue.add(routeScript)

        return queue
    }

    /**
     * Used for a spawned man who does not sit: the door script leads him out to z2 = baseZ and,
     * unless it is cancelled, on to a random gate.
     */
    private fun createDoorExitScript(man: Man): Script {
        if (busy) {
            logError("Door is busy")
        }
        val doorScript = DoorScript(man, doorLocation)
        doorScript.direction = 4
        doorScript.z2 = baseZ
        doorScript.onStartSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusyState(true)
            }
        })

        doorScript.onFinishSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                // A cancelled door script returns here before clearing the flag; the finish
                // listener added in onDoorSpawn still clears it.
                if ((event as Script.ScriptEvent).script.isCancelled) return

                setBusyState(false)
                walkToRandomGate(man)
            }
        })
        return doorScript
    }

    fun createEntryScript(man: Man): Script {
        // A man who can sit on a vacant seat does so with even odds, or always while the door is
        // busy; otherwise he uses the door.
        return if (man.canSitFront && bench.isGoodCondition() && bench.haveVacantSeat() && (Math.random() < 0.5 || busy)) {
            // reserveSeat follows a true haveVacantSeat, and checkNotNull throws if it still
            // returns null.
            val seat = checkNotNull(bench.reserveSeat(man))
            createSitRouteScript(seat)
        } else {
            createDoorScript(man)
        }
    }

    private fun createSitRouteScript(seat: BenchSeat): ManRouteScript {
        val man = seat.man

        val list = ArrayList<StreetLocation>()
        list.add(StreetLocation().apply {
            // The first waypoint is 20 to 40 units past baseZ; for example, a random of 0.25 gives
            // baseZ + 25.
            z = (baseZ + 20 + Math.random() * 20).toFloat()
        })
        list.add(StreetLocation().apply {
            x = seat.x
        })
        list.add(StreetLocation().apply {
            z = bench.z - 1
        })
        list.add(BenchLocation(null, seat))
        val routeScript = ManRouteScript(man, list)
        routeScript.startFromCurrentLocation = true
        return routeScript
    }

    private fun createDoorScript(man: Man): DoorScript {
        if (busy) {
            logError("Door is busy")
        }

        val doorScript = DoorScript(man, doorLocation)
        doorScript.direction = 3
        doorScript.onStartSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusyState(true)
            }
        })
        doorScript.onFinishSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusyState(false)
            }
        })
        return doorScript
    }

    /**
     * Unlike createEntryScript, a spawned man sits only on even odds and gets no preference when
     * the door is busy. Listeners added here wrap the chosen script as a whole, whether it is a
     * queue or a door script.
     */
    private fun onDoorSpawn(location: DoorLocation, man: Man) {
        if (busy) {
            logError("Door is busy")
        }
        val door = doorLocation.door
        door.spawnMan(man)

        val doorScript = if (man.canSitFront && bench.isGoodCondition() && bench.haveVacantSeat() && Math.random() < 0.5)
            createSitDoorScript(bench.reserveSeat(man))
        else createDoorExitScript(man)

        doorScript.onStartSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusyState(true)
            }
        })
        doorScript.onFinishSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusyState(false)
            }
        })
        man.runScript(doorScript)
    }

    private fun setBusyState(busyState: Boolean) {
        // Repeated calls with the same state are ignored, so overlapping start and finish
        // listeners touch the gate only on real changes.
        if (busy == busyState) return
        busy = busyState
        updateGateBusy()
    }

    private fun updateGateBusy() {
        gateLocation.setBusy(busy)
    }

    // Installs the bench exit handler and the door spawn handler.
    fun attach() {
        bench.exitHandler = exitHandler
        doorLocation.spawnHandler = spawnHandler
    }

    fun getDoorLocation(): DoorLocation {
        return doorLocation
    }

    companion object {
    }
}
