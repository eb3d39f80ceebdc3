package rs.lib.mp.pixi

import app.time.DelayTimer
import app.tooltip.Control
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

/**
 * Brings a display object in (stage 1: fades it in and shows it) or takes it out (stage 2: fades
 * it out, then hides it) when played; getEvent() tells when a play has finished. A control takes
 * taps only once it is all in.
 */
class SlideController(private val target: DisplayObject) {
    private var stage = STAGE_IN
    private var container: DisplayObjectContainer? = null
    private val timer = DelayTimer(16)
    private var startAlpha = 0f
    private var startTime = 0L
    private val event = EventSignal<Any>()

    private val tickListener = EventListener<Event> {
        val t = ((System.currentTimeMillis() - startTime).toFloat() / DURATION_MS).coerceAtMost(1f)
        val goal = if (stage == STAGE_IN) 1f else 0f
        target.alpha = startAlpha + (goal - startAlpha) * t
        if (t >= 1f) finish()
    }

    /** The container the object is shown in; it is added there when brought in. */
    fun attachTo(container: DisplayObjectContainer) {
        this.container = container
    }

    fun setStage(stage: Int) {
        this.stage = stage
    }

    fun play() {
        (target as? Control)?.isEnabled = false
        if (stage == STAGE_IN) {
            val c = container
            if (c != null && target.parent == null) c.addChild(target)
            target.isVisible = true
        }
        startAlpha = target.alpha
        startTime = System.currentTimeMillis()
        if (!timer.isRunning) {
            timer.changeEvent.add(tickListener)
            timer.start()
        }
    }

    fun isPlaying(): Boolean = timer.isRunning

    fun getEvent(): EventSignal<Any> = event

    private fun finish() {
        timer.changeEvent.remove(tickListener)
        timer.stop()
        if (stage != STAGE_IN) target.isVisible = false
        (target as? Control)?.isEnabled = stage == STAGE_IN
        event.dispatch(null)
    }

    companion object {
        const val STAGE_IN = 1
        const val STAGE_OUT = 2
        private const val DURATION_MS = 300L
    }
}
