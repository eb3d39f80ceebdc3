package yo.lib.gl.effects.flag

import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/** Raises the part's flag from the foot of its pole to the top, in [DURATION_MS]. */
class FlagRiseController(private val part: FlagPart) {
    private val timer = DelayTimer(STEP_MS)
    private var elapsedMs = 0L

    private val tick = EventListener<Event> {
        elapsedMs += STEP_MS
        place()
        if (elapsedMs >= DURATION_MS) stop()
    }

    fun start() {
        elapsedMs = 0L
        place()
        timer.changeEvent.add(tick)
        timer.start()
    }

    private fun place() {
        val flag = part.getFlag() ?: return
        val top = (part.getTopY() - part.getBottomY()).toFloat()
        val height = flag.getFlagHeight()
        val share = (elapsedMs.toFloat() / DURATION_MS).coerceIn(0f, 1f)
        // From the foot (flag just above the ground, at -height) to the top of the pole.
        flag.y = -height + (top + height) * share
    }

    private fun stop() {
        timer.stop()
        timer.changeEvent.remove(tick)
    }

    fun dispose() {
        stop()
    }

    companion object {
        const val STEP_MS = 40L
        const val DURATION_MS = 3000L
    }
}
