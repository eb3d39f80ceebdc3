package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/** A change of the stage itself, told to stageEvents listeners. */
open class StageEvent(type: String?) : Event(type)
