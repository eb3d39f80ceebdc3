/*
 * Holds one value and calls every registered observer on each set, even when the value is the
 * same.
 */
package app.event

/**
 * A value that tells its observers each time it is set (onChange).
 */
class LiveValue<T>(initial: T?) {
    private var current: T? = initial
    private val observers = ArrayList<(T) -> Unit>()

    @Suppress("UNCHECKED_CAST")
    var value: T
        @JvmName("readValue")
        get() = current as T
        @JvmName("assignValue")
        set(v) {
            current = v
            // Loops over a copy, so an observer added during the loop is first called on the next
            // set.
            for (observer in ArrayList(observers)) {
                observer(v)
            }
        }

    fun getValue(): T = value

    fun setValue(v: T) {
        value = v
    }

    fun onChange(observer: (T) -> Unit) {
        observers.add(observer)
    }

    fun observe(observer: (T) -> Unit) = onChange(observer)

    fun removeObservers() {
        observers.clear()
    }

    fun removeAll() {
        removeObservers()
    }

    fun clear() {
        removeObservers()
    }

    fun dispose() {
        removeObservers()
    }
}
