package app.window

import app.scale.TutorialGuide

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
     * The running guide; a task of the window, such as a landscape selection, runs as one too.
     */
    val currentTask: TutorialGuide?
        get() = guide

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

    fun startTask(task: TutorialGuide) {
        startGuide(task)
    }

    fun add(guide: TutorialGuide) {
        if (this.guide == null) {
            startGuide(guide)
            return
        }
        pending.add(guide)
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
