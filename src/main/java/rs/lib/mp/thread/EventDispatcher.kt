/*
 * Holds listeners in order of adding and hands each dispatched event to all of them, first calling
 * checkThread() on the thread controller given at construction.
 */
package rs.lib.mp.thread

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Listeners of events on one thread.
 */
class EventDispatcher(val thread: ThreadController) {
    private val listeners = ArrayList<EventListener<Event>>()

    fun add(listener: EventListener<Event>) {
        listeners.add(listener)
    }

    fun remove(listener: EventListener<Event>) {
        listeners.remove(listener)
    }

    fun dispatch(event: Event) {
        thread.checkThread()
        // Looping over a copy lets a listener add or remove listeners mid-dispatch; such changes
        // apply from the next dispatch.
        for (l in ArrayList(listeners)) l.onEvent(event)
    }

    fun clear() {
        listeners.clear()
    }
}
