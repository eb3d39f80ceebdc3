package app.seaside

import random.RandomUtils
import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.abs

/**
 * The sailing yachts of the seaside bay, one channel each of the first three; they sail with the
 * wind, and a yacht that has crossed is replaced after a pause.
 */
class YachtsPart : LandscapePart() {
    private val timer = DelayTimer(1000, 1)

    val sea: Sea get() = parent as Sea

    /**
     * Shared by all yachts, in vector units a second: faster in stronger wind, signed by the
     * wind's direction.
     */
    val speed: Float
        get() {
            val wind = context.windValue
            val s = 10f + abs(wind) * 3f
            return if (wind < 0) -s else s
        }

    private val timerListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // The first free channel gets the next yacht.
            val used = children.map { (it as Yacht).index }
            val index = (0 until YACHT_CHANNELS).firstOrNull { it !in used }
            if (index != null) createYacht(index)?.launch()
            scheduleTimer()
        }
    }

    private fun createYacht(index: Int): Yacht? {
        val yacht = Yacht(index)
        add(yacht)
        // Art without a yacht gives no display object; the yacht is dropped then.
        if (yacht.dob == null) {
            remove(yacht)
            return null
        }
        return yacht
    }

    private fun scheduleTimer() {
        timer.stop()
        if (!isPlay || children.size >= YACHT_CHANNELS) return
        timer.setDelay((RandomUtils.randomBetween(30f, 180f) * 1000).toLong())
        timer.cancel()
        timer.start()
    }

    override fun doAttach() {
        timer.changeEvent.add(timerListener)
        // Each channel starts with a yacht somewhere on its way.
        for (i in 0 until YACHT_CHANNELS) createYacht(i)?.launch(true)
        scheduleTimer()
    }

    override fun doDetach() {
        removeAll()
        timer.changeEvent.remove(timerListener)
        timer.stop()
    }

    override fun doPlay(play: Boolean) {
        scheduleTimer()
    }

    fun removeYacht(yacht: Yacht) {
        yacht.dispose()
        scheduleTimer()
    }

    companion object {
        const val YACHT_CHANNELS = 3
    }
}
