package rs.lib.mp.thread

/**
 * The controller of the current thread, with a queue of work that runs one pass of the thread's
 * loop after it is added; clear() drops what was queued and has not run yet.
 */
object ThreadControllers {
    class Current internal constructor(val controller: ThreadController) {
        val queue = Queue(controller)
    }

    class Queue internal constructor(private val controller: ThreadController) {
        private var generation = 0

        fun add(f: () -> Unit) {
            val g = generation
            controller.post {
                if (g == generation) f()
            }
        }

        fun clear() {
            generation++
        }
    }

    private val current = HashMap<ThreadController, Current>()

    fun getCurrent(): Current? {
        val controller = ThreadManager.getCurrent() ?: return null
        return synchronized(current) { current.getOrPut(controller) { Current(controller) } }
    }
}
