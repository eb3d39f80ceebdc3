/*
 * Clamps the view's position into the target once per start(); in animate mode a timer then eases
 * it there tick by tick. start() throws without a target, and cancel() detaches the listener and
 * stops the timer.
 */
package rs.lib.mp.pixi

import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Keeps a display object inside the bounds of a target container: start() moves it back inside
 * where it sticks out. Mode 1 slides it there over a few frames, mode 2 puts it there at once.
 */
class Positioner(private val view: DisplayObject) {
    private var target: DisplayObject? = null
    private var mode = MODE_ANIMATE
    private val timer = DelayTimer(16)
    private var goalX = 0f
    private var goalY = 0f

    val isRunning: Boolean
        get() = timer.isRunning

    /**
     * Each tick closes 30% of the gap, e.g. 0 toward 100 gives 30, 51, 65.7; both axes snap to the
     * goal once within 0.5.
     */
    private val tickListener = EventListener<Event> {
        view.x += (goalX - view.x) * STEP
        view.y += (goalY - view.y) * STEP
        if (Math.abs(goalX - view.x) < 0.5f && Math.abs(goalY - view.y) < 0.5f) {
            view.x = goalX
            view.y = goalY
            cancel()
        }
    }

    fun setTarget(target: DisplayObject) {
        this.target = target
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun start() {
        val t = checkNotNull(target) { "target missing" }
        val w = (view as? Sizable)?.width ?: 0f
        val h = (view as? Sizable)?.height ?: 0f
        // A target without a size does not limit the view on the right or bottom.
        val tw = (t as? Sizable)?.width ?: Float.MAX_VALUE
        val th = (t as? Sizable)?.height ?: Float.MAX_VALUE
        // Clamping to 0 comes last, so a view wider than its target lands at 0.
        goalX = view.x.coerceAtMost(tw - w).coerceAtLeast(0f)
        goalY = view.y.coerceAtMost(th - h).coerceAtLeast(0f)
        if (mode != MODE_ANIMATE) {
            cancel()
            view.x = goalX
            view.y = goalY
            return
        }
        // A repeated start while running only updates the goal; the listener is added once.
        if (!timer.isRunning) {
            timer.changeEvent.add(tickListener)
            timer.start()
        }
    }

    fun cancel() {
        timer.changeEvent.remove(tickListener)
        timer.stop()
    }

    companion object {
        const val MODE_ANIMATE = 1
        const val MODE_PLACE = 2
        private const val STEP = 0.3f
    }
}
