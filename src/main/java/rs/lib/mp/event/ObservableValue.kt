/*
 * Assigning through setValue, set, update or the property runs the EventListeners, including the
 * wrappers made for functions given to observe or add; a map from each function to its wrapper
 * lets removeObserver find and drop the same wrapper, and removeAll empties both.
 */
package rs.lib.mp.event

/**
 * A value that tells its listeners each time it changes. Listeners are EventListeners or plain
 * functions (observe); they run in the order they were added.
 */
class ObservableValue<T>(initial: T) {
    private val listeners = ArrayList<EventListener<T>>()
    private val observers = HashMap<(T) -> Unit, EventListener<T>>()

    var value: T = initial
        @JvmName("assignValue")
        set(v) {
            // An equal value, by equals, is not stored and reaches no listener.
            if (field == v) return
            field = v
            // A copy, so a listener may add or remove listeners while being told.
            for (listener in ArrayList(listeners)) {
                listener.onEvent(v)
            }
        }

    fun setValue(v: T) {
        value = v
    }

    fun set(v: T) {
        value = v
    }

    fun update(v: T) {
        value = v
    }

    fun addListener(listener: EventListener<T>) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: EventListener<T>) {
        listeners.remove(listener)
    }

    fun add(listener: (T) -> Unit) {
        observe(listener)
    }

    fun observe(observer: (T) -> Unit) {
        // A function already observed is not wrapped a second time.
        if (observers.containsKey(observer)) return
        val listener = toListener(observer)
        observers[observer] = listener
        addListener(listener)
    }

    fun hasObserver(observer: (T) -> Unit): Boolean = observers.containsKey(observer)

    fun removeObserver(observer: (T) -> Unit) {
        observers.remove(observer)?.let { removeListener(it) }
    }

    fun remove(observer: (T) -> Unit) = removeObserver(observer)

    fun removeAll() {
        listeners.clear()
        observers.clear()
    }

    fun removeAllListeners() {
        removeAll()
    }

    fun dispose() {
        removeAll()
    }
}
