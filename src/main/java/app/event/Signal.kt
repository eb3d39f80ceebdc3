/*
 * Calls its listeners in insertion order with a dispatched value. Removals asked for during a
 * dispatch go into pendingRemoval. The running loop skips them and they are applied once it ends,
 * so the list never shrinks under the index loop. Once-listeners leave the same way after their
 * first call. Mutations lock on the signal itself. When threadCheck is set, each entry point first
 * asks the current thread controller to check the thread.
 */
package app.event

import log.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.toListener
import rs.lib.mp.thread.ThreadHelpers

open class Signal<T> {
    private var threadCheck = false
    private var dispatching = false
    private var listeners = ArrayList<EventListener<T>>()
    private var pendingRemoval = HashSet<EventListener<T>>()

    /**
     * Listeners that listen for one signal.
     */
    private var onceListeners = HashSet<EventListener<T>>()

    private fun verifyThread() {
        if (threadCheck) {
            ThreadHelpers.currentThreadController()?.checkThread()
        }
    }

    /**
     * Adding a listener that is still pending removal only cancels that removal, so it stays in
     * place and is not listed twice. Any other duplicate is logged and ignored. The once flag is
     * recorded before that check.
     */
    private fun addListener(listener: EventListener<T>, once: Boolean) {
        verifyThread()
        synchronized(this) {
            if (once) {
                onceListeners.add(listener)
            }
            if (listeners.contains(listener)) {
                if (pendingRemoval.contains(listener)) {
                    pendingRemoval.remove(listener)
                } else {
                    Logger.warning("Signal.add(), listener is already added")
                    Logger.dumpStack()
                    return
                }
            } else {
                listeners.add(listener)
            }
        }
    }

    /**
     * The size is read once, so listeners added during the loop wait for the next dispatch.
     * Example: with [A, B, C], if A removes B, then B is put in pendingRemoval, skipped at index
     * 1, and dropped from the list after C runs.
     */
    fun dispatch(data: T? = null) {
        verifyThread()
        synchronized(this) {
            dispatching = true
        }
        val len = listeners.size
        for (i in 0 until len) {
            val listener = listeners[i]
            if (!pendingRemoval.contains(listener)) {
                listener.onEvent(data as T)
                if (onceListeners.remove(listener)) {
                    pendingRemoval.add(listener)
                }
            }
        }

        (data as? Event)?.dispatchComplete()

        verifyThread()
        synchronized(this) {
            dispatching = false
            if (pendingRemoval.size != 0) {
                for (listener in pendingRemoval) {
                    listeners.remove(listener)
                }
                pendingRemoval.clear()
            }
        }
    }

    fun dispatchEmpty() {
        dispatch()
    }

    fun add(listener: EventListener<T>) {
        addListener(listener, false)
    }

    fun onChange(listener: (T) -> Unit) = add(listener)

    fun observe(listener: (T) -> Unit) = add(listener)

    fun addListener(listener: EventListener<T>) = add(listener)

    fun clear() = removeAll()

    fun add(listener: (T) -> Unit) {
        add(toListener(listener))
    }

    fun addOnce(listener: EventListener<T>?) {
        if (listener == null) return
        addListener(listener, true)
    }

    fun has(listener: EventListener<T>): Boolean {
        return listeners.contains(listener)
    }

    fun remove(listener: EventListener<T>) {
        verifyThread()
        synchronized(this) {
            if (dispatching) {
                pendingRemoval.add(listener)
            } else {
                listeners.remove(listener)
            }
        }
    }

    fun removeAll() {
        verifyThread()
        synchronized(this) {
            // During dispatch every listener is deferred for removal, so the index loop in
            // dispatch never sees the list shrink.
            if (dispatching) {
                pendingRemoval.addAll(listeners)
            } else {
                listeners.clear()
            }
            // Once-marks are cleared too, so a later re-add of the same listener is not treated as
            // once-only.
            onceListeners.clear()
        }
    }
}
