package app.waitscreen

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel

/**
 * Owns the wait screen that covers the stage while a location or a landscape loads: shows it for
 * a task, starts the task and hides the screen on request, or once a task that it started has
 * loaded.
 */
class WaitScreenController(val renderer: MpPixiRenderer) {
    var name: String = "WaitScreenController"
    @get:JvmName("waitScreenValue")
    val waitScreen = WaitScreen()
    val onStart = EventSignal<Any>()
    val onChange = EventSignal<Any>()

    /** Told when the wait screen's loading has finished. */
    val onFinish = EventSignal<Event>()

    init {
        waitScreen.locationManager = YoModel.locationManager
        waitScreen.loadingChange.addFunction {
            if (waitScreen.isLoading()) return@addFunction
            onFinish.dispatch(null)
            if (hideWhenLoaded) {
                hideWhenLoaded = false
                hide()
            }
        }
    }

    fun isLoading(): Boolean = waitScreen.isLoading()

    val view: WaitScreen
        get() = waitScreen

    fun getWaitScreen(): WaitScreen = waitScreen

    fun start() {
        waitScreen.makeVisible()
        onStart.dispatch(null)
    }

    /** A wait screen that is on no stage (the wallpaper's) goes at once. */
    fun hide() {
        if (waitScreen.stage == null) waitScreen.isVisible = false else waitScreen.hide(null)
    }

    /** Ready once the wait screen has faded out and the content shows. */
    fun isReady(): Boolean = !waitScreen.isVisible

    /**
     * Shows the wait screen for task and starts it; immediate shows it at once, without a fade.
     * The screen goes once the task is done and its page is ready.
     */
    fun showForTask(task: Task2, immediate: Boolean) {
        waitScreen.loadingTask = task
        if (immediate) waitScreen.makeVisible() else waitScreen.show(null)
        onChange.dispatch(null)
        hideWhenLoaded = true
        task.start()
    }

    /** Set by showForTask: the screen goes once its task has loaded. */
    private var hideWhenLoaded = false

    fun load(task: Task2, immediate: Boolean) = showForTask(task, immediate)
}
