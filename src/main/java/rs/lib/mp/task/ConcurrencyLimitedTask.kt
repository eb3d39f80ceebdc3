/*
 * Adds tasks in parallel mode while children.size is below concurrencyLimit, keeping the rest in a
 * first-in-first-out list from which each finished child releases one.
 */
package rs.lib.mp.task

class ConcurrencyLimitedTask(private var concurrencyLimit: Int): CompositeTask() {

    private val waitingQueue = ArrayList<Task2>()

    fun enqueue(task: Task2) {
        threadController.verifyThread()
        if (children.size < concurrencyLimit) {
            add(task, false)
            return
        }
        waitingQueue.add(task)
    }

    override fun doChildFinish(childTask: Task2) {
        if (waitingQueue.isEmpty()) {
            return
        }
        val waitingTask = waitingQueue.removeAt(0)
        add(waitingTask, false)
    }
}
