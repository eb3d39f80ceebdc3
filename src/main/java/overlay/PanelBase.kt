/*
 * Base for clipped layout panels that must start and finish in strict alternation. finish runs
 * onStop, clears the running flag and only then fires finishEvent, so listeners see a stopped
 * panel.
 */
package overlay

import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.display.LayoutBox
import app.window.AppWindow

abstract class PanelBase(win: AppWindow) : LayoutBox() {
    protected var window: AppWindow = win
    private var running = false
    /** Set by a panel once it has begun to stop (its outro runs). */
    protected var isStopped = false
    @set:JvmName("setPanelVisible")
    var visible: Boolean = false
    var finishEvent = EventSignal<Any>()
        private set

    init {
        isClipToBounds = true
    }

    /**
     * Panel stops
     */
    fun finish() {
        // Calling finish twice, or before start, throws.
        if (!running) {
            throw Error("Not running")
        }
        onStop()
        running = false
        finishEvent.dispatch(null)
    }

    /**
     * Restart/activate panel
     */
    fun start() {
        if (running) {
            throw Error("Already running")
        }
        // running is set only after onStart returns, so if onStart throws, the panel stays not
        // running and start may be tried again.
        onStart()
        running = true
    }

    /**
     * Stop panel
     */
    protected abstract fun onStop()

    protected abstract fun onStart()
    protected abstract fun runAction(action: () -> Unit)

    fun runWith(callback: () -> Unit) {
        runAction(callback)
    }
}
