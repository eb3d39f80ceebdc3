/*
 * Keeps one controller per thread and finds it by that thread. Every call locks the shared map, so
 * threads may register and look up at the same time.
 */
package rs.lib.mp.thread

/**
 * The thread controllers by the thread they run on.
 */
object ThreadRegistry {
    private val controllers = HashMap<Thread, ThreadController>()

    @JvmStatic
    fun register(controller: ThreadController, thread: Thread?) {
        if (thread == null) return
        // A later controller for the same thread replaces the earlier one.
        synchronized(controllers) { controllers[thread] = controller }
    }

    @JvmStatic
    fun unregister(thread: Thread?) {
        synchronized(controllers) { controllers.remove(thread) }
    }

    @JvmStatic
    fun find(thread: Thread): ThreadController? = synchronized(controllers) { controllers[thread] }
}
