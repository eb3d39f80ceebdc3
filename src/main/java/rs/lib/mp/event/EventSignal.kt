/*
 * Keeps an ordered list of listeners and calls each one with the event passed to dispatch. Changes
 * made while a dispatch is running are deferred. Removals go to pendingRemovals, which dispatch
 * skips and applies at its end. One-shot listeners are tracked in pendingAdds and moved to
 * pendingRemovals right after their first call. Lambdas are wrapped once and remembered in
 * listenerMap, so the same function can later be removed. With checkThread set, adding, removing,
 * clearing and dispatching first assert the event loop thread.
 */
package rs.lib.mp.event

import app.core2.getEventLoop
import app.core2.logError

/**
 * General event system.
 */
open class EventSignal<T>(private val checkThread: Boolean = false) {
    private var changeSignal: EventSignal<Any?>? = null
    /**
     * Holds the listeners to drop when the current dispatch ends. Dispatch skips them meanwhile,
     * and re-adding one before then just takes it back out of this set.
     */
    private var pendingRemovals: MutableSet<EventListener<T>>? = null
    // Listeners that are removed after they have received one event
    private var pendingAdds: MutableSet<EventListener<T>>? = null
    /**
     * Is true only while dispatch walks the list. removeListener and clear2 check it and defer
     * their changes instead of shrinking the list under the loop.
     */
    private var dispatching = false
    private val listeners: ArrayList<EventListener<T>> by lazy { ArrayList<EventListener<T>>() }
    private val listenerMap: MutableMap<(T) -> Unit, EventListener<T>> by lazy { mutableMapOf<(T) -> Unit, EventListener<T>>() }

    private fun verifyThread() {
        if (!checkThread) return
        checkNotNull(getEventLoop()).verifyThread()
    }

    private fun addListenerInternal(listener: EventListener<T>, once: Boolean) {
        // A one-shot listener is marked here first and then added like any other, so dispatch can
        // tell it apart after calling it.
        if (once) {
            var adds = pendingAdds
            if (adds == null) {
                adds = HashSet()
                pendingAdds = adds
            }
            adds.add(listener)
            changeSignal?.dispatch()
        }
        // Adding a listener that is already in the list either revives one pending removal or only
        // logs an error. A listener is never stored twice.
        if (listeners.contains(listener)) {
            val removals = pendingRemovals
            if (removals != null && removals.contains(listener)) {
                removals.remove(listener)
                return
            }
            logError("MpSignal.add(), listener is already added")
            return
        }
        listeners.add(listener)
        changeSignal?.dispatch()
    }

    fun addListener(listener: EventListener<T>) {
        verifyThread()
        addListenerInternal(listener, false)
    }

    fun add(listener: EventListener<T>) = addListener(listener)

    fun remove(listener: EventListener<T>) = removeListener(listener)

    fun addEventListener(listener: EventListener<T>) = addListener(listener)

    fun removeEventListener(listener: EventListener<T>) = removeListener(listener)

    fun listen(listener: EventListener<T>) = addListener(listener)

    fun subscribe(listener: EventListener<T>) = addListener(listener)

    fun unsubscribe(listener: EventListener<T>) = removeListener(listener)

    // Callers hand both a bound function reference (::f), a new object each time, so it is kept by function.
    fun subscribe(f: (T) -> Unit) = addFunction(f)

    fun unsubscribe(f: (T) -> Unit) = removeFunction(f)

    fun addOnce(listener: EventListener<T>) = addOnceListener(listener)

    fun once(listener: EventListener<T>) = addOnceListener(listener)

    fun addFunction(f: (T) -> Unit) {
        verifyThread()
        // Reuses the wrapper made for an equal function, so adding it twice hits the duplicate
        // check instead of creating a second entry.
        val listener = listenerMap[f] ?: toListener(f)
        listenerMap.put(f, listener)
        addListenerInternal(listener, false)
    }

    fun addOnceFunction(f: (T) -> Unit) {
        verifyThread()
        // This wrapper is not recorded in listenerMap, so removeFunction cannot reach it; it
        // leaves after its one call.
        addListenerInternal(toListener(f), true)
    }

    fun addOnceListener(listener: EventListener<T>) {
        verifyThread()
        addListenerInternal(listener, true)
    }

    fun dispatch(event: T? = null) {
        verifyThread()

        dispatching = true
        // The size is read once, so listeners added during this pass are not called until the next
        // dispatch.
        val n = listeners.size
        for (i in 0 until n) {
            val l = listeners[i]
            // Listeners removed earlier in this pass, including by other listeners, are skipped
            // even though they are still in the list.
            if (pendingRemovals != null) {
                if (checkNotNull(pendingRemovals).contains(l)) {
                    continue
                }
            }
            l.onEvent(event as T)
            val adds = pendingAdds
            if (adds != null) {
                // A one-shot listener moves from pendingAdds to pendingRemovals after its call.
                // For example, with listeners A (once) and B, the first dispatch calls both and
                // leaves only B.
                if (adds.remove(l)) {
                    var removals = pendingRemovals
                    if (removals == null) {
                        removals = HashSet()
                        pendingRemovals = removals
                    }
                    removals.add(l)
                }
                changeSignal?.dispatch()
            }
        }

        if (event is Event) {
            event.dispatchComplete()
        }
        dispatching = false
        // Deferred removals are applied now that the index loop is over, and the set is emptied
        // for the next pass.
        val removals = pendingRemovals
        if (removals != null && removals.size != 0) {
            for (l in removals) {
                listeners.remove(l)
            }
            removals.clear()
        }

        changeSignal?.dispatch()
    }

    fun hasListeners(): Boolean {
        verifyThread()
        return listeners.size != 0
    }

    fun removeListener(listener: EventListener<T>) {
        verifyThread()
        // While dispatching, the removal is only recorded; the listener is skipped for the rest of
        // this pass and dropped at its end.
        if (dispatching) {
            var removals = pendingRemovals
            if (removals == null) {
                removals = HashSet()
                pendingRemovals = removals
            }
            removals.add(listener)
            return
        }
        listeners.remove(listener)
        changeSignal?.dispatch()
    }

    /**
     * During dispatch every listener is deferred for removal, so the index loop in dispatch never
     * sees the list shrink. Otherwise pendingRemovals is left untouched.
     */
    fun clear2() {
        verifyThread()
        if (dispatching) {
            val removals = pendingRemovals ?: HashSet<EventListener<T>>().also { pendingRemovals = it }
            removals.addAll(listeners)
        } else {
            listeners.clear()
        }
        pendingAdds?.clear()
        changeSignal?.dispatch()
    }

    fun clear() = clear2()

    fun dispose() = clear2()

    fun removeAll() = clear2()

    fun removeAllListeners() = clear2()

    fun removeFunction(f: (T) -> Unit) {
        verifyThread()
        // Forgets the wrapper first, then removes it through removeListener, so the dispatch
        // deferral still applies. An unknown function does nothing.
        val listener = listenerMap.remove(f)
        if (listener != null) (removeListener(listener))
    }

    fun hasListener(listener: EventListener<T>) = (listeners.contains(listener))

    fun hasFunction(f: (T) -> Unit) = (listenerMap[f] != null)

}
