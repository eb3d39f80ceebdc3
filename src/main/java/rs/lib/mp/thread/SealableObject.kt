package rs.lib.mp.thread

/**
 * An object owned by one thread until it is sealed; sealed, it no longer changes and any thread
 * may read it. A null thread controller leaves the object unchecked.
 */
abstract class SealableObject(@JvmField var threadController: ThreadController? = null) {
    var isSealed = false
        private set

    fun seal() {
        if (isSealed) return
        doSeal()
        isSealed = true
    }

    protected open fun doSeal() {}

    fun assertThread() {
        if (isSealed) return
        threadController?.checkThread()
    }
}
