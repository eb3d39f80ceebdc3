package rs.lib.mp.gl.actor

import rs.lib.mp.event.Event

/** Something happened to an actor (it left the scene, was disposed, changed its state...). */
open class ActorEvent(type: String?, @JvmField val actor: Actor2d) : Event(type)
