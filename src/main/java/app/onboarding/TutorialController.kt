/*
 * Runs the main window's HUD swipe tutorial as a delayed launch item and finishes itself when the
 * tutorial ends. onLaunch, on the GL thread, takes the swipe controller, sets stepIndex as its
 * preferred mode, listens for its finished signal and starts it. That signal posts a
 * TutorialReadyTask through the app thread controller, which finishes this item unless it is
 * already finished or disposing. A companion field tracks the live instance; creating a second one
 * reports a crash but goes on.
 */
package app.onboarding

import app.core2.CrashReporter
import app.preload.MainWindowBase
import app.window.GuideController
import core.AppHolder
import rs.lib.mp.event.EventListener

class TutorialController(host: GuideController): DelayedLaunchItem(host) {
    companion object {
        private var instance: TutorialController? = null
    }

    private var tutorial: TutorialHudSwipeController? = null
    /**
     * Read only when the launch runs on the GL thread, so setStepIndex must be called before that.
     */
    private var stepIndex: Int = TutorialHudSwipeController.getDefaultMode()

    private val readyListener = object: EventListener<Any> {
        override fun onEvent(event: Any) {
            // The listener removes itself so it handles only one finished signal.
            checkNotNull(tutorial).finishedSignal.remove(this)

            AppHolder.instance.get().threadController.post(TutorialReadyTask(this@TutorialController))
        }
    }

    init {
        if (instance != null) {
            CrashReporter.report(IllegalStateException("ourInstance is not null"))
        }
        instance = this
    }

    /**
     * Stops a running tutorial on the GL thread, but clears the instance reference at once.
     */
    override fun onFinish() {
        super.onFinish()
        this.window.glThread.post {
            tutorial?.finishIfRunning()
            tutorial = null
        }
        instance = null
    }

    override fun onLaunch() {
        val mainWindow = window as MainWindowBase
        mainWindow.glThread.post {
            // Skips starting the tutorial if the item began disposing before this post ran.
            if (isDisposing) return@post

            val t = mainWindow.getHudSwipeController()
            tutorial = t
            t.setPreferredMode(stepIndex)
            t.finishedSignal.add(readyListener)
            t.start()
        }
    }

    fun setStepIndex(index: Int) {
        this.stepIndex = index
    }

    private class TutorialReadyTask(private val controller: TutorialController): () -> Unit {
        override fun invoke() {
            // Guards against finishing twice or finishing while disposing.
            if (controller.isFinished) return
            if (controller.isDisposing) return
            controller.finish()
        }
    }
}
