/*
 * Schedules retries of a callback with growing delays taken from a fixed table, using a DelayTimer
 * whose change event runs the callback. scheduleNextRetry picks the delay for the current
 * retryCount and then increments it, so retryCount counts scheduled retries, and
 * undoScheduledRetry takes back a pending one. setActive pauses and resumes the pending retry.
 * dispose detaches the listener from the timer.
 */
package app.core2

import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class AutoRepeater(private val callback: () -> Unit) {

    @JvmField
    var name: String? = null
    private val timer = DelayTimer(1000, 1)
    private var started = false
    var retryCount = 0
        private set

    private val intervals = retryIntervalsSec

    private val timerListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            logInfo("AutoRepeater.onRetryTick(), name=${name}")
            fireCallback()
        }
    }
    val isRunning: Boolean
        get() = timer.isRunning

    init {
        timer.changeEvent.add(timerListener)
    }

    fun undoScheduledRetry() {
        if (timer.isRunning) {
            // Decrementing lets the next scheduleNextRetry reuse the cancelled retry's interval;
            // when no timer runs, the count is left alone.
            retryCount--
            timer.cancel()
        }
    }

    fun dispose() {
        timer.stop()
        timer.changeEvent.remove(timerListener)
    }

    fun reset() {
        // The next scheduleNextRetry starts again from the 1 s interval.
        retryCount = 0
        timer.cancel()
    }

    private fun fireCallback() {
        callback()
    }

    fun scheduleNextRetry() {
        val intervalMs = getIntervalMs(retryCount)
        retryCount++
        timer.cancel()
        timer.setDelay(intervalMs)
        logInfo("AutoRepeater.scheduleNextRetry(), myTimer.start(), ms=${intervalMs}, name=${name}")
        timer.start()
    }

    fun setActive(active: Boolean) {
        // Repeated calls with the same state are ignored; with retryCount 0 only the flag changes.
        if (started == active) return
        started = active
        if (retryCount == 0) return
        if (!active) {
            timer.stop()
            return
        }
        // Resuming restarts the full interval for the pending retry rather than the time
        // left.
        val ms = getIntervalMs(retryCount - 1)
        logInfo("AutoRepeater.start(), intervalMs=${ms}, name=${name}")
        timer.cancel()
        // Index retryCount - 1 is the one scheduleNextRetry used for the pending retry: after
        // three scheduled retries the delay is 10000 ms.
        timer.setDelay(ms)
        timer.start()
    }

    /**
     * Index 0 gives 1000 ms, index 2 gives 10000 ms, and any index from 7 up keeps the last value,
     * 1800000 ms.
     */
    private fun getIntervalMs(retryCount: Int): Long {
        val lastValue = intervals[intervals.size - 1] * 1000L
        return if (retryCount < intervals.size) intervals[retryCount] * 1000L else lastValue
    }

    companion object {
        private val retryIntervalsSec = intArrayOf(1, 5, 10, 60, 300, 15 * 60, 30 * 60)
    }
}
