package app.window

import app.scale.TutorialGuide
import rs.lib.mp.task.Task2

/**
 * Runs the window's guides (tutorials, offers) one at a time. startGuide runs a guide at once,
 * finishing the one before; add queues a guide to run once the current one has stopped.
 */
open class GuideController(val win: AppWindow) {
    /**
     * The guide running now, or null.
     */
    var guide: TutorialGuide? = null

    private val pending = ArrayList<TutorialGuide>()

    val winManager: AppWindow
        get() = win

    /**
     * The guides waiting to run after the current one.
     */
    val queue: GuideController
        get() = this

    /**
     * While set, the start guide does not go on to the next guide.
     */
    var isGoToNextGuideBlocked = false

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

    fun startGuide(guide: TutorialGuide) {
        val current = this.guide
        this.guide = guide
        if (current != null && current !== guide && current.active) {
            current.finish()
        }
        guide.start()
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

    fun add(guide: TutorialGuide) {
        if (this.guide == null) {
            startGuide(guide)
            return
        }
        pending.add(guide)
    }

    /**
     * Ends the running guide as the window goes; the queued guides do not start.
     */
    fun dispose() {
        pending.clear()
        guide?.finish()
    }

    /**
     * Called by a guide as it stops; the next queued guide, if any, starts.
     */
    fun clearGuide(guide: TutorialGuide) {
        pending.remove(guide)
        if (this.guide !== guide) return
        this.guide = null
        if (pending.isNotEmpty()) {
            startGuide(pending.removeAt(0))
        }
    }
}
