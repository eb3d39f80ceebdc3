package app.core

import rs.lib.mp.event.Event
import rs.lib.mp.time.Moment

/**
 * A widget or the app chose the moment shown for a location.
 */
class MomentChangeEvent(@JvmField val locationId: String?, @JvmField val moment: Moment) : Event(Event.CHANGE)
