package rs.lib.mp.event

/**
 * A value that tells its listeners each time it is set; disconnect() drops them all.
 */
class ValueSignal<T>(initial: T) {
    private var current: T = initial
    private val listeners = ArrayList<EventListener<T>>()

    fun get(): T = current

    fun set(value: T) {
        current = value
        for (listener in ArrayList(listeners)) {
            listener.onEvent(value)
        }
    }

    /** Changes the current value in place and tells the listeners. */
    fun set(update: (T) -> Unit) {
        update(current)
        set(current)
    }

    fun add(listener: EventListener<T>) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun disconnect() {
        listeners.clear()
    }
}
