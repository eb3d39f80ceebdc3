package bolt

import landscape.LandscapeContext
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

/**
 * The lightning of a thunderstorm. While the weather has a thunderstorm and the landscape plays
 * (its ticker runs), a bolt strikes every [MIN_GAP_MS] to [MAX_GAP_MS] of play: flashEvent when it
 * flashes, finishEvent when it is over. loadEvent comes once, at the first tick of the first storm,
 * before any bolt, so that the sky can load the lightning sprites.
 */
class Thunder(private val context: LandscapeContext) {
    val loadEvent = EventSignal<BoltEvent>()
    val flashEvent = EventSignal<BoltEvent>()
    val finishEvent = EventSignal<BoltEvent>()
    val readyEvent = EventSignal<BoltEvent>()

    private var loadRequested = false
    private var elapsedMs = 0L
    private var gapMs = nextGap()

    private val tickListener = EventListener<Event> { tick(context.ticker.deltaMs) }

    init {
        context.ticker.tickEvent.add(tickListener)
    }

    /** Counts [ms] of play; a bolt strikes once the gap since the last one has passed. */
    fun tick(ms: Long) {
        if (!context.weather.sky.thunderstorm.have()) {
            elapsedMs = 0L
            return
        }
        if (!loadRequested) {
            loadRequested = true
            loadEvent.dispatch(BoltEvent("load", Bolt(0f, 0L, 0L, 0L)))
        }
        elapsedMs += ms
        if (elapsedMs < gapMs) return
        elapsedMs = 0L
        gapMs = nextGap()
        strike()
    }

    /** A bolt at a random place across the sky (ratio -1 to 1), flashing for 100 to 300 ms. */
    fun strike(): Bolt {
        val bolt = Bolt(0.5f + RandomSource.nextFloat() / 2, 0L, 100L + (RandomSource.nextFloat() * 200).toLong(), 0L)
        bolt.ratio = RandomSource.nextFloat() * 2 - 1
        bolt.startCallback = object : Bolt.BoltCallback() {
            override fun invoke(bolt: Bolt) {
                flashEvent.dispatch(BoltEvent("flash", bolt))
            }
        }
        bolt.finishCallback = object : Bolt.BoltCallback() {
            override fun invoke(bolt: Bolt) {
                finishEvent.dispatch(BoltEvent("finish", bolt))
            }
        }
        bolt.start()
        return bolt
    }

    fun dispose() {
        context.ticker.tickEvent.remove(tickListener)
    }

    private fun nextGap(): Long = MIN_GAP_MS + (RandomSource.nextFloat() * (MAX_GAP_MS - MIN_GAP_MS)).toLong()

    companion object {
        const val MIN_GAP_MS = 3000L
        const val MAX_GAP_MS = 15000L
    }
}
