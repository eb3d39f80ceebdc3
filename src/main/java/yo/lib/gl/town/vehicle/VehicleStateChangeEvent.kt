package yo.lib.gl.town.vehicle

import rs.lib.mp.gl.actor.ActorEvent

/**
 * A vehicle went from [oldState] to [state].
 */
class VehicleStateChangeEvent(vehicle: Vehicle, val state: Int, val oldState: Int) : ActorEvent("stateChange", vehicle)
