package rs.lib.mp.script

/**
 * A script that waits its delay, in play time, and then finishes.
 */
class Timeline : TimerScript(0L) {
    fun setDelay(ms: Long) {
        period = ms
    }
}
