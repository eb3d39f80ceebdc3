/*
 * Drives a frame clock from a DelayTimer set to about 30 ticks per second divided by
 * Config.scaleFactor. Each tick dispatches tickEvent, with deltaTime set to the ms since the
 * previous tick. Time spent paused is summed in pausedDuration and subtracted, so a resume does
 * not produce one large delta. The lazily built SoundScheduler follows the same running state.
 */
package app.time

import app.core2.Config
import app.core2.logInfo
import app.core2.nowMillis
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

class FrameTicker {
    private var running: Boolean = false
    private var frameLoop: SoundScheduler? = null

    @JvmField
    var tickEvent = EventSignal<Event>()

    var lastTickTime: Long = -1L
        private set
    @JvmField
    var deltaTime: Long = 0L

    // The names the landscape parts read the tick signal and the time since the last tick by.
    val onTick: EventSignal<Event> get() = tickEvent
    val events: EventSignal<Event> get() = tickEvent
    val event: EventSignal<Event> get() = tickEvent
    val deltaMs: Long get() = deltaTime
    val delta: Long get() = deltaTime

    /**
     * With scaleFactor 1, for example, the delay is 1000/30 = 33.3, truncated to 33 ms.
     */
    private val timer = DelayTimer((1000f / 30 / Config.scaleFactor).toLong())
    private var pausedDuration: Long = 0

    private fun tick(e: Event) {
        deltaTime = 0L
        val now = nowMillis()

        // now we have to subtract paused duration
        val diffMs = now - pausedDuration

        if( lastTickTime != -1L ) {
            // The first tick after reset leaves deltaTime at 0.
            deltaTime = diffMs - lastTickTime
            if( lastTickTime < 0 ) {
                logInfo("lastMs < 0, lastMs="+lastTickTime)
            }
        }
        lastTickTime = diffMs

        tickEvent.dispatch(null)
    }

    /** Starts the tick clock anew: the next tick counts as the first, with no time passed. */
    fun reset() {
        lastTickTime = -1L
        pausedDuration = 0
        deltaTime = 0L
    }

    fun stop() {
        setRunning(false)
        timer.stop()
        val frameLoop = this.frameLoop
        // It is disposed here, so the next getFrameLoop call builds a new one.
        frameLoop?.dispose()
        this.frameLoop = null
    }

    fun getFrameLoop(): SoundScheduler {
        var frameLoop = this.frameLoop
        if( frameLoop == null ) {
            frameLoop = SoundScheduler()
            frameLoop.setRunning(running)
            this.frameLoop = frameLoop
        }
        return frameLoop
    }

    fun setRunning(value: Boolean) {
        if (running == value) {
            return
        }
        running = value

        val time = nowMillis() - pausedDuration

        timer.setRunning(value)
        if (value) {
            if( lastTickTime != -1L ) {
                // time already excludes earlier pauses, so the whole gap since the last tick is
                // added; e.g. a last tick at 1,000 and a resume at 1,500 add 500.
                pausedDuration += time - lastTickTime
            }
            timer.changeEvent.addFunction(this::tick)
        } else {
            timer.changeEvent.removeFunction(this::tick)
        }
        frameLoop?.setRunning(value)
    }
}
