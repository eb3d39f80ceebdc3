package rs.lib.mp.gl.actor

/** The name some callers give ActorEvent (e.g. for Actor2d.onDisposed). */
typealias Actor2dEvent = ActorEvent
