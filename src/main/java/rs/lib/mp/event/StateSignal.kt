package rs.lib.mp.event

/**
 * A state that tells its listeners each time it is set; null until set, and again after clear.
 */
class StateSignal<T>(initial: T?) {
    val onChange = EventSignal<T?>()

    var value: T? = initial
        set(v) {
            field = v
            onChange.dispatch(v)
        }

    fun get(): T? = value

    fun set(v: T?) {
        value = v
    }

    fun clear() {
        value = null
    }

    fun addListener(listener: EventListener<T?>) = onChange.addListener(listener)

    fun removeListener(listener: EventListener<T?>) = onChange.removeListener(listener)

    fun removeAllListeners() = onChange.clear()
}
