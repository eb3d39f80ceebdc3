package rs.lib.mp.event

/**
 * A value, null until first set, that tells its observers each time it is set.
 */
class LiveData<T>(initial: T?) {
    private val observers = ArrayList<(T?) -> Unit>()

    var value: T? = initial
        set(v) {
            field = v
            for (observer in ArrayList(observers)) {
                observer(v)
            }
        }

    fun observe(observer: (T?) -> Unit) {
        if (!observers.contains(observer)) observers.add(observer)
    }

    fun removeObserver(observer: (T?) -> Unit) {
        observers.remove(observer)
    }
}
