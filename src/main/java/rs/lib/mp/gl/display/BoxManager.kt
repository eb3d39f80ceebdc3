/*
 * Collects LayoutBoxes that need layout and validates them later in one deferred job on the stage
 * thread. scheduleValidation adds a box to a pending set and schedules a DelayedAction that is
 * created once and then reused. The task takes the whole set, climbs from each box to its topmost
 * LayoutBox ancestor and validates that tree depth first. It removes each visited box from the
 * set, so a tree is handled once per run. Both entry points throw when they are called off the
 * stage's thread.
 */
package rs.lib.mp.gl.display

import app.core2.Callback2
import app.core2.Config
import app.core2.CrashReporter
import app.core2.getEventLoop
import app.core2.getWorkerThread
import app.core2.logInfo
import app.core2.nowMillis
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.thread.DelayedAction

open class BoxManager(protected val stage: PixiStage) {
    private var validationJob: DelayedAction? = null

    /**
     * pending boxes collected between validations
     */
    private var pendingBoxes: HashSet<LayoutBox>? = null

    fun cancelValidation() {
        validationJob?.cancel()
        validationJob = null
    }


    private val validationTask: Callback2 = object : Callback2 {
        override fun run() {
            if (!stage.threadController.isCurrentThread()) throw RuntimeException("Bad thread")
            val list = pendingBoxes ?: return
            // The set is detached first, so boxes scheduled during this run go into a new set that
            // scheduleValidation creates.
            pendingBoxes = null
            val startCount = list.size
            // count starts at 200 and drops once per root tree. With startCount 5, a report is
            // recorded on each iteration past the 35th, and the loop stops after 200 iterations.
            var count = 200
            while (!list.isEmpty()) {
                val box = list.iterator().next()
                list.remove(box)
                val rootBox = findRootBox(box)
                validateBoxTree(list, rootBox)

                count -= 1
                val currentCount = 200 - count
                if (currentCount > startCount + 30) {
                    CrashReporter.recordException(
                        IllegalStateException(
                            "RsBoxManager.validateAllControls(), too many iterations, " + "count=" + (currentCount) + ", startCount=" + startCount
                        )
                    )
                }
                if (count == 0) {
                    CrashReporter.recordException(
                        IllegalStateException(
                            "RsBoxManager.validateAllBoxes(), infinite loop, after " + 200 + " attempts, terminated"
                        )
                    )
                    break
                }
            }
        }
    }

    /**
     * Climbs parent links while each parent is a LayoutBox and returns the last one found; a box
     * without such a parent is its own root.
     */
    private fun findRootBox(box: LayoutBox): LayoutBox {
        var parent: DisplayObjectContainer? = box
        var resut = box
        while (true) {
            parent = parent?.parent
            val box2 = parent as? LayoutBox ?: return resut
            resut = box2
        }
    }


    private fun validateBoxTree(list: HashSet<LayoutBox>, box: LayoutBox) {
        // The box is removed before the checks, so disposed, hidden or off-stage boxes also leave
        // the set; their subtrees are not visited.
        list.remove(box)
        val t = nowMillis()
        if (box.isDisposed) return
        if (!box.isContentVisible) return
        if (!box.isOnStage) return

        box.validate()
        // Timing is logged only when Config.adsEnabled is set and the validate took at least one
        // millisecond.
        if (Config.adsEnabled) {
            val dt = nowMillis() - t
            if (dt > 0) {
                logInfo("box.validate(), name=$box " + dt)
            }
        }

        val N = box.children.size
        for (i in 0 until N) {
            val child = box.getChildAt(i)
            (child as? LayoutBox)?.let {
                validateBoxTree(list, it)
            }
        }
    }


    fun scheduleValidation(box: LayoutBox) {
        if (!stage.threadController.isCurrentThread()) {
            logInfo("before the crash")
            val reporter = CrashReporter
            reporter.setString("stage.renderer.name", stage.renderer.name)
            reporter.setString("currentThreadController", getEventLoop().toString())
            reporter.setString("mainThreadController", getWorkerThread().toString())
            throw IllegalStateException("Thread mismatch")
        }

        var job = this.validationJob
        if (job == null) {
            job = DelayedAction(validationTask, "RsBoxManager.validateAllBoxes()")
            this.validationJob = job
        }

        var list = this.pendingBoxes
        if (list == null) {
            list = HashSet()
            this.pendingBoxes = list
        }
        list.add(box)
        job.schedule()

    }
}
