package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper

/**
 * The app's threads: the event loop (the main thread) and the worker thread, which is the same.
 */
object ThreadManager {
    private var eventLoop: ThreadController? = null
    private var workerThread: ThreadController? = null

    @JvmStatic
    val instance: ThreadManager get() = this

    @JvmStatic
    @Synchronized
    fun getEventLoop(): ThreadController {
        return eventLoop ?: LooperThreadController(Looper.getMainLooper()).also { eventLoop = it }
    }

    /**
     * The model's thread. On Android it is the main thread: screens apply options and read the
     * location manager there, under the model's "main thread protection" checks.
     */
    @JvmStatic
    @Synchronized
    fun getWorkerThread(): ThreadController {
        return workerThread ?: getEventLoop().also { workerThread = it }
    }

    @JvmStatic
    fun getDefault(): ThreadController = getEventLoop()

    /**
     * The controller of the calling thread, or null when no controller runs on it.
     */
    @JvmStatic
    fun getCurrentController(): ThreadController? {
        getEventLoop()
        return ThreadRegistry.find(Thread.currentThread())
    }

    fun getCurrent(): ThreadController? = getCurrentController()

    /**
     * Throws when called off the event loop.
     */
    @JvmStatic
    fun verify() = getEventLoop().checkThread()

    /** Shared by the whole app, so cancelPending drops none of its callers' delayed work. */
    private class LooperThreadController(looper: Looper) : ThreadController() {
        private val handler = Handler(looper)
        private val runnables = HashMap<() -> Unit, Runnable>()

        init {
            ThreadRegistry.register(this, looper.thread)
        }

        override fun expectedThread(): Thread = handler.looper.thread

        override fun enqueue(f: () -> Unit) {
            handler.post { f() }
        }

        override fun runWithDelay(f: () -> Unit, delay: Long) {
            val r = object : Runnable {
                override fun run() {
                    synchronized(runnables) { runnables.remove(f, this) }
                    f()
                }
            }
            // f posted again replaces its waiting copy, so removeCallbacks reaches the one that waits.
            synchronized(runnables) { runnables.put(f, r) }?.let { handler.removeCallbacks(it) }
            handler.postDelayed(r, delay)
        }

        override fun removeCallbacks(f: () -> Unit) {
            val r = synchronized(runnables) { runnables.remove(f) } ?: return
            handler.removeCallbacks(r)
        }
    }
}
