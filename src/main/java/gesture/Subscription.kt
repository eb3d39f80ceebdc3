package gesture

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/**
 * What a key navigation offers its listeners: signal fires when the focus leaves the scene
 * (for the side navigation to open), stateSignal when the navigation state changes.
 */
class Subscription {
    val signal = EventSignal<Event>()
    val stateSignal = EventSignal<Event>()
}
