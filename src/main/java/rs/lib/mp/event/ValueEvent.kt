package rs.lib.mp.event

/**
 * A value that tells its listeners each time it is set.
 */
class ValueEvent<T>(initial: T) {
    @JvmField
    val onChange = EventSignal<T>()

    var value: T = initial
        set(v) {
            field = v
            onChange.dispatch(v)
        }

    fun dispose() {
        onChange.removeAll()
    }
}
