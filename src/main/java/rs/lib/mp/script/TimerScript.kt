package rs.lib.mp.script

/**
 * Finishes once [period] ms of play time have passed, counted by the ticks it gets (from its
 * ticker, or from the script that runs it).
 */
open class TimerScript(@JvmField var period: Long) : Script() {
    private var elapsed = 0L

    override fun doStart() {
        elapsed = 0
        if (period <= 0) finish()
    }

    override fun doTick(delta: Long) {
        elapsed += delta
        if (elapsed >= period) finish()
    }
}
