package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event

/**
 * An event that a landscape sends to its host, such as "openAlarmClock".
 */
class LandscapeEvent(type: String) : Event(type)

/** The name the landscape's host listeners cast its events to. */
typealias LandscapeHostEvent = LandscapeEvent
