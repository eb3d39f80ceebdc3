package app.waitscreen

import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.task.Task2

/**
 * A page of the wait screen. It is attached while the screen shows it, follows the screen's
 * loading task, and tells through its state signal when it becomes ready or not.
 */
abstract class ScreenPage(val screen: WaitScreen) : LayoutBox() {
    private val stateSignal = EventSignal<Any>()

    var isAttached = false
        private set

    /**
     * Loading counts as finished only once the page is ready too.
     */
    var ready = true
        protected set(value) {
            if (field == value) return
            field = value
            stateSignal.dispatch(null)
        }

    fun getStateSignal(): EventSignal<Any> = stateSignal

    fun attach() {
        if (isAttached) return
        isAttached = true
        onAttach()
    }

    fun detach() {
        if (!isAttached) return
        isAttached = false
        onDetach()
    }

    /** A detached page takes the screen's task when it is attached. */
    fun setTask(newTask: Task2?, oldTask: Task2?) {
        if (isAttached) onTaskChanged(newTask, oldTask)
    }

    protected open fun onAttach() {}

    protected open fun onDetach() {}

    protected open fun onTaskChanged(newTask: Task2?, oldTask: Task2?) {}
}
