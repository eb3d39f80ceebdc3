package rs.lib.mp.thread

/**
 * The thread of a task's background run, registered while the run lasts. Objects built during the
 * run belong to the task's own thread, and the run may also touch them while it lasts.
 */
class TaskRunThreadController(private val owner: ThreadController) : ThreadController() {
    override fun expectedThread(): Thread? = owner.expectedThread()

    override fun enqueue(f: () -> Unit) = owner.enqueue(f)

    override fun runWithDelay(f: () -> Unit, delay: Long) = owner.runWithDelay(f, delay)

    override fun removeCallbacks(f: () -> Unit) = owner.removeCallbacks(f)
}
