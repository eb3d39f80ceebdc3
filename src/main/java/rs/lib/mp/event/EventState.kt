package rs.lib.mp.event

/**
 * A value whose every assignment is dispatched to its listeners, even when it is unchanged.
 */
class EventState<T>(initial: T) {
    private val signal = EventSignal<T>()
    private var current: T = initial

    fun getValue(): T = current

    val value: T
        @JvmName("currentValue")
        get() = current

    fun addFunction(f: (T) -> Unit) = signal.addFunction(f)

    fun removeFunction(f: (T) -> Unit) = signal.removeFunction(f)

    fun setValue(v: T) {
        current = v
        signal.dispatch(v)
    }

    fun addListener(listener: EventListener<T>) = signal.addListener(listener)

    fun removeListener(listener: EventListener<T>) = signal.removeListener(listener)

    fun removeAllListeners() = signal.clear()

    fun dispose() = signal.clear()
}
