/*
 * Plays a clock chime sequence driven by the host's frame ticker: an optional melody, then
 * strikeCount hour strikes spaced strikeDelay apart. doStart() begins either the melody or the
 * first strike and subscribes to tick events. Each tick subtracts the ticker's delta time from
 * whichever timer is active, and finish() ends the script, whose doFinish() unsubscribes.
 */
package yo.lib.sound.town

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script

internal class ChimesScript(private val host: TownClockSoundController) : Script() {
    // The melody plays first, then the hour strikes follow one by one.
    private val tickerTick = EventListener { event: rs.lib.mp.event.Event ->
        val dt = host.ticker.deltaTime
        // A non-zero melody timer means the melody is still playing; when it runs out, the first
        // strike comes one strikeDelay later.
        if (melodyTimer != 0f) {
            melodyTimer -= dt
            if (melodyTimer <= 0) {
                melodyTimer = 0f
                strikeTimer = strikeDelay
            }
            return@EventListener
        }
        if (strikeTimer != 0f) {
            strikeTimer -= dt
            if (strikeTimer <= 0) {
                ++strikeIndex
                strikeTimer = strikeDelay
                // strikeIndex counts strikes already started. With strikeCount 3, strikes 1, 2 and
                // 3 play, and the fourth expiry finishes the script instead of striking.
                if (strikeIndex > strikeCount) {
                    strikeTimer = 0f
                    finish()
                    return@EventListener
                }
                host.startSound(STRIKE_SOUND_NAME)
            }
        }
    }
    private var melodyTimer = 0f
    var melodyMs = 0f
    var melodyName: String? = null
    private var strikeTimer = 0f
    var strikeDelay = DEFAULT_STRIKE_DELAY
    var strikeCount = 1
    private var strikeIndex = 0

    override fun doStart() {
        val melody = melodyName
        if (melody != null) {
            melodyTimer = melodyMs
            host.startSound(melody)
        } else {
            strikeTimer = strikeDelay
            ++strikeIndex
            host.startSound(STRIKE_SOUND_NAME)
        }
        host.ticker.tickEvent.add(tickerTick)
    }

    override fun doFinish() {
        host.ticker.tickEvent.remove(tickerTick)
    }

    companion object {
        /**
         * Same unit as the ticker's deltaTime, which is subtracted from the strike timer each
         * tick.
         */
        private const val DEFAULT_STRIKE_DELAY = 3000f
        private const val STRIKE_SOUND_NAME = "chimes_1_hour"
    }
}
