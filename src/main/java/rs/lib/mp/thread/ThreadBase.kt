package rs.lib.mp.thread

import rs.lib.mp.event.EventSignal

/**
 * A thread controller that runs its own loop: the loop calls processCallbacks(), and work from
 * other threads waits in a queue until then.
 */
abstract class ThreadBase @JvmOverloads constructor(val parent: ThreadController? = null) : ThreadController() {
    private val pending = ArrayList<() -> Unit>()
    @Volatile
    private var loopThread: Thread? = null

    /**
     * Sets the thread that runs the loop.
     */
    fun setThread(thread: Thread?) {
        loopThread = thread
    }

    override fun expectedThread(): Thread? = loopThread

    fun isRunningNow(): Boolean = isCurrentThread()

    override fun enqueue(f: () -> Unit) {
        synchronized(pending) { pending.add(f) }
    }

    /**
     * Runs the work that other threads queued; called by the loop.
     */
    fun runPending() {
        val list = synchronized(pending) {
            val copy = ArrayList(pending)
            pending.clear()
            copy
        }
        for (f in list) f()
    }

    abstract fun processCallbacks()

    abstract fun getSignal(): EventSignal<Any?>

    abstract fun getDispatcher(): EventDispatcher
}
