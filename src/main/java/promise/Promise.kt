package promise

/**
 * A value that is known now or later; listeners added after it is known run at once.
 */
class Promise<T> {
    private val listeners = ArrayList<(T) -> Unit>()
    var value: T? = null
        private set
    var isResolved = false
        private set

    fun resolve(value: T) {
        this.value = value
        isResolved = true
        val copy = ArrayList(listeners)
        listeners.clear()
        copy.forEach { it(value) }
    }

    fun then(listener: (T) -> Unit) {
        if (isResolved) {
            @Suppress("UNCHECKED_CAST")
            listener(value as T)
        } else {
            listeners.add(listener)
        }
    }
}
