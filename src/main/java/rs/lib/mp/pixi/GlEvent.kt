package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/** A gesture of the GL view (scale, scroll), told to glEvents listeners. */
open class GlEvent(type: String?) : Event(type)
