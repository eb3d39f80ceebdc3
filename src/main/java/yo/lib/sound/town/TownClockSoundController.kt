/*
 * Plays town-clock chimes that follow the live local time. While the moment is live and playback
 * is on, a DelayTimer polls the time and fires hour, half-hour or quarter-hour sounds when the
 * minute count advances by exactly one. Hour chimes run as a ChimesScript, which calls back into
 * ticker and startSound(); the other chimes play directly through the SoundPlayer. setPlay() and
 * moment changes both go through validateLiveMode() to start or stop the timer, and dispose()
 * cancels the script, releases the player and unsubscribes.
 */
package yo.lib.sound.town

import app.time.DateTimeUtil
import app.time.DelayTimer
import app.time.FrameTicker
import app.sound.SoundPlayer
import sound.SoundManager
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import landscape.LandscapeContext

class TownClockSoundController(soundManager: SoundManager, context: LandscapeContext) {
    var volumeFactor = 1f
    val ticker: FrameTicker = context.ticker
    private val moment = context.moment
    private val pool = SoundPlayer(soundManager)
    private var isPlay = false
    /**
     * A value of -1 means no minute has been read yet, so the first reading only records the time
     * and plays nothing.
     */
    private var lastMinuteCount: Long = -1
    private var chimesScript: ChimesScript? = null
    private var liveTimer = DelayTimer(1000)

    private val onMomentChange = EventListener<Event> {
        validateLiveMode()
    }

    init {
        moment.changeEvent.add(onMomentChange)
        validateLiveMode()
    }

    private fun reflectLiveTime() {
        val minuteCount = DateTimeUtil.toMinutes(moment.getCurrentLocalTime())
        if (lastMinuteCount != minuteCount) {
            // Only a step of exactly one minute chimes; larger jumps and backward steps just
            // resync lastMinuteCount without sound.
            if (lastMinuteCount != -1L && minuteCount - lastMinuteCount == 1L) {
                val minute = (minuteCount % 60).toInt()
                // For example, minuteCount 1260 gives minute 0 and hour 1260 / 60 % 24 = 21, so
                // playHour(21) strikes 21 % 12 = 9 times.
                val hour = (minuteCount / 60f % 24).toInt()
                if (minute % 60 == 0) {
                    playHour(hour)
                } else if (minute == 30) {
                    playHalfHour()
                } else if (minute == 15 || minute == 45) {
                    playQuaterHour()
                }
            }
            lastMinuteCount = minuteCount
        }
    }

    private fun validateLiveMode() {
        val isLive = moment.isLive && isPlay
        // Returns early when the timer already matches the wanted state, so liveTick is never
        // added twice.
        if (liveTimer.isRunning == isLive) {
            return
        }
        liveTimer.setRunning(isLive)
        if (isLive) {
            liveTimer.changeEvent.add(liveTick)
            // Reads the time at once, so lastMinuteCount is current before the timer's first tick.
            reflectLiveTime()
        } else {
            liveTimer.changeEvent.remove(liveTick)
        }
    }

    fun dispose() {
        chimesScript?.cancel()
        chimesScript = null
        pool.dispose()
        if (liveTimer.isRunning) {
            liveTimer.changeEvent.remove(liveTick)
            liveTimer.setRunning(false)
        }
        moment.changeEvent.remove(onMomentChange)
    }

    fun playHour(hour: Int) {
        // Cancels any running chime sequence so that two scripts never strike at the same time.
        chimesScript?.cancel()
        val script = ChimesScript(this).also{chimesScript = it}
        script.strikeCount = hour % 12
        // Midnight and noon strike 12 rather than 0; for example, hour 0 gives 0 % 12 = 0, which
        // becomes 12.
        if (script.strikeCount == 0) {
            script.strikeCount = 12
        }
        script.melodyName = null
        // Only hours 12 and 20 play the melody before their strikes.
        if (hour == 12 || hour == 20) {
            script.melodyName = "chimes_melody"
            script.melodyMs = 2000f
        }
        script.start()
        // Passes the current play state to the new script, as setPlay() does for an existing one.
        script.setPlay(isPlay)
    }

    fun setPlay(play: Boolean) {
        if (isPlay == play) return
        isPlay = play
        validateLiveMode()
        pool.setPaused(!play)
        chimesScript?.setPlay(isPlay)
    }

    @JvmOverloads
    fun startSound(name: String, volume: Float = 1f) {
        var volume = volume
        // Every sound is halved and then scaled by volumeFactor; with the default factor, a volume
        // of 1 plays at 0.5.
        volume *= 0.5f
        volume *= volumeFactor
        // Names resolve under the "yolib/" prefix, so "chimes_half_hour" plays
        // "yolib/chimes_half_hour".
        pool.play("yolib/$name", volume, 0f, 0)
    }

    private fun playHalfHour() {
        startSound("chimes_half_hour")
    }

    private fun playQuaterHour() {
        startSound("chimes_quarter_hour")
    }

    fun playCuckoo() {
        startSound("cuckoo_chime_1", 1f)
    }

    private val liveTick = EventListener<Event> {
        reflectLiveTime()
    }
}
