package rs.lib.mp.thread

/**
 * Object bound to the thread that created it: assertThread() checks that callers stay on that
 * thread, and once sealed, assertSeal() rejects further changes (any thread may then read it).
 */
abstract class ThreadAwareObject {
    // An object made on a thread without a controller (a pool thread of a coroutine task) may be
    // filled there before it is handed to its controller's thread.
    private var makerThread: Thread? = if (ThreadManager.getCurrentController() == null) Thread.currentThread() else null

    var threadController: ThreadController = ThreadManager.getCurrentController() ?: ThreadManager.getEventLoop()
        set(value) {
            field = value
            makerThread = null
        }

    var isSealed: Boolean = false
        private set

    fun assertThread() {
        // A sealed object no longer changes: it is handed to other threads to be read there.
        if (isSealed || Thread.currentThread() === makerThread) return
        threadController.checkThread()
    }

    fun assertSeal() {
        check(!isSealed) { "object is sealed" }
    }

    fun seal() {
        if (isSealed) return
        doSeal()
        isSealed = true
    }

    protected open fun doSeal() {}
}
