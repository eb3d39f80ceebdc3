package rs.lib.mp.thread

/**
 * Object bound to the thread that created it: assertThread() checks that callers stay on that
 * thread, and once sealed, assertSeal() rejects further changes.
 */
abstract class ThreadAwareObject {
    var threadController: ThreadController = ThreadManager.getCurrentController() ?: ThreadManager.getEventLoop()

    var isSealed: Boolean = false
        private set

    fun assertThread() {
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
