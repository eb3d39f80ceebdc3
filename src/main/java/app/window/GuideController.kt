package app.window

import rs.lib.mp.task.Task2

/**
 * Runs the window's guides (tutorials, offers) one at a time.
 */
open class GuideController(val win: AppWindow) {
    /**
     * The guide task running now; null when none runs.
     */
    var currentTask: Task2? = null
        private set

    /**
     * Makes sure the guide that the window's state calls for is running.
     */
    open fun validate() {
    }

    /**
     * Starts a guide task in place of the one running now, which is cancelled.
     */
    fun startTask(task: Task2) {
        currentTask?.cancel()
        currentTask = task
        task.onFinishSignal.addOnce {
            if (currentTask === task) currentTask = null
        }
        task.start()
    }
}
