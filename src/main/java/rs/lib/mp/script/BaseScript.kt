package rs.lib.mp.script

import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * A script that drives itself: while it runs and plays it gets onUpdate about every frame, and
 * timeSpeed tells the milliseconds that passed since the update before.
 */
open class BaseScript : Script() {
    class TimeSpeed {
        internal var deltaMs = 0f

        fun getSpeed(): Float = deltaMs
    }

    val timeSpeed = TimeSpeed()
    private val frameTimer = DelayTimer(FRAME_MS)
    private var lastUpdateMs = 0L

    @set:JvmName("setPlayState")
    var play: Boolean
        get() = isPlay
        set(value) {
            isPlay = value
        }

    private val frameListener = EventListener<Event> { e ->
        val now = System.currentTimeMillis()
        timeSpeed.deltaMs = (now - lastUpdateMs).toFloat()
        lastUpdateMs = now
        if (isRunning && isPlay) onUpdate(e ?: Event("update"))
    }

    override fun start() {
        super.start()
        lastUpdateMs = System.currentTimeMillis()
        frameTimer.changeEvent.add(frameListener)
        frameTimer.start()
    }

    override fun finish() {
        frameTimer.changeEvent.remove(frameListener)
        frameTimer.stop()
        super.finish()
    }

    protected open fun onUpdate(e: Event) {
    }

    companion object {
        private const val FRAME_MS = 16L
    }
}
