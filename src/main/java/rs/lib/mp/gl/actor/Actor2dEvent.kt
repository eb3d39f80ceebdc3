package rs.lib.mp.gl.actor

import rs.lib.mp.event.Event

/** An event of one actor, e.g. its disposal (LandscapeActor.onDisposed). */
class Actor2dEvent(type: String?, @JvmField val actor: Actor2d) : Event(type)
