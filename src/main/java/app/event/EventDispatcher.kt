package app.event

import app.core2.Callback2
import java.util.concurrent.CopyOnWriteArrayList
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController

@Suppress("unused")
open class EventDispatcher {

    /**
     * Listener lists are created per event type on first add; a null type is a valid key of its
     * own.
     */
    private val myListenersMap = HashMap<String?, MutableList<EventListener<Event>>>()

    fun addEventListener(type: String?, eventListener: EventListener<Event>) {
        var list = myListenersMap[type]
        if (list == null) {
            // Copy-on-write so a listener may add or remove listeners while a dispatch iterates
            // the same list without a concurrent modification error.
            list = CopyOnWriteArrayList()
            myListenersMap[type] = list
        }
        list.add(eventListener)
    }

    /**
     * Dispatches event on every listener one by one synchronously - i.e. listeners with greater index in the list wait
     * other listeners in the list to process the event
     */
    fun dispatchEvent(event: Event): Boolean {
        val list = myListenersMap[event.type]
        // Target is set even when no listener is registered, so the caller always sees this
        // dispatcher as the target.
        event.target = this
        if (list != null) {
            for (listener in list) {
                listener.onEvent(event)
            }
        }
        return true
    }

    fun hasEventListener(type: String?): Boolean {
        val collection = myListenersMap[type]
        return collection != null && !collection.isEmpty()
    }

    fun removeEventListener(type: String?, eventListener: EventListener<Event>) {
        val list = myListenersMap[type]
        if (list != null) {
            list.remove(eventListener)
        }
    }

    /**
     * Submits the event for every listener to the given thread controller
     */
    fun dispatchEvent(event: Event, threadController: ThreadController): Boolean {
        val list = myListenersMap[event.type]
        event.target = this
        if (list != null) {
            for (listener in list) {
                // Each listener gets its own task, so listeners run on the controller's thread in
                // submission order but after this call returns.
                threadController.submit(object : Callback2 {
                    override fun run() {
                        listener.onEvent(event)
                    }
                })
            }
        }
        return true
    }
}
