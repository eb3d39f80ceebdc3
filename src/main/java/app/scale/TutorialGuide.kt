/*
 * Base for a guide step run by a GuideController. start() marks the guide active and subscribes to
 * the window's native-window, pause/resume and game-controller change signals. Each of those
 * signals re-evaluates one condition, and subclasses get onShow or onHide only when it flips.
 * stop() unsubscribes, lets the host clear the guide, fires finishedEvent and then calls finish(),
 * whose body runs only once. Subclasses hook in through the empty onStart, onShow, onHide, onStop
 * and onFinish methods.
 */
package app.scale

import app.window.AppWindow
import app.window.GuideController
import app.core2.CrashReporter
import app.hud.LandscapeHudView
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

open class TutorialGuide {
    @JvmField
    var active: Boolean = false
    protected var finished: Boolean = false
    val isFinished: Boolean
        get() = finished
    val isDisposing: Boolean
        get() = finished
    @JvmField
    var completed: Boolean = false
    /**
     * Last result of checkCondition(). start() seeds it without calling onShow, so later signals
     * notify only on a real change.
     */
    protected var conditionMet: Boolean = false
    protected val host: GuideController
    @JvmField
    var finishedEvent: EventSignal<TutorialGuide> = EventSignal()
    private val showListener = EventListener<Any> { this@TutorialGuide.updateState() }
    private val hideListener = EventListener<Any> { this@TutorialGuide.updateState() }
    private val inspectorListener = EventListener<Any> { this@TutorialGuide.updateState() }
    private val touchListener = EventListener<Any> { this@TutorialGuide.updateState() }
    private val layoutListener = EventListener<Any> { this@TutorialGuide.updateState() }

    constructor(host: GuideController) {
        this.host = host
    }


    protected open fun onFinish() {
    }

    /**
     * Any one of the three is enough: the window is paused, the game controller is active, or a
     * native window is open.
     */
    private fun checkCondition(): Boolean {
        return window.isPaused || window.gameController.isActive() || window.hasNativeWindow
    }


    protected open fun onStop() {
    }

    private fun updateState() {
        val result = this.checkCondition()
        if (this.conditionMet == result) {
            return
        }
        this.conditionMet = result
        if (result) {
            this.onShow()
        } else {
            this.onHide()
        }
    }

    protected open fun onShow() {
    }

    /**
     * Sets completed before stop(), so finishedEvent listeners already see the guide as completed.
     */
    fun complete() {
        this.completed = true
        this.stop()
    }

    /**
     * On an active guide, complete() leads to stop(), which calls finish() again. That inner call
     * returns at once because finished is already set, so onFinish runs a single time here.
     */
    fun finish() {
        if (this.finished) {
            return
        }
        this.finished = true
        if (this.active) {
            this.complete()
        }
        this.onFinish()
    }

    protected val window: AppWindow
        get() {
            return host.win
        }

    protected open fun onHide() {
    }

    /**
     * On an inactive guide this only reports to the crash reporter and returns, so a repeated
     * stop() changes nothing. Listeners are removed and onStop runs before the host clears the
     * guide and finishedEvent fires; finish() comes last.
     */
    fun stop() {
        if (!this.active) {
            CrashReporter.setString("this", this.toString())
            CrashReporter.report(IllegalStateException("Guide was finished, skipped"))
            return
        }
        this.active = false
        window.onNativeWindowOpened.removeListener(this.showListener)
        window.onNativeWindowClosed.removeListener(this.hideListener)
        window.gameController.onChange.removeListener(this.inspectorListener)
        window.onPause.removeListener(this.touchListener)
        window.onResume.removeListener(this.layoutListener)
        this.onStop()
        host.clearGuide(this)
        finishedEvent.dispatch(this)
        this.finish()
    }

    /**
     * Checks that it runs on the GL thread before returning the HUD.
     */
    protected fun getView(): LandscapeHudView {
        window.glThread.checkThread()
        return window.glView.hud
    }

    fun start() {
        this.active = true
        window.onNativeWindowOpened.addListener(this.showListener)
        window.onNativeWindowClosed.addListener(this.hideListener)
        window.gameController.onChange.addListener(this.inspectorListener)
        window.onPause.addListener(this.touchListener)
        window.onResume.addListener(this.layoutListener)
        this.conditionMet = this.checkCondition()
        this.onStart()
    }

    protected open fun onStart() {
    }
}
