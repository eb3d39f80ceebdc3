/*
 * Runs a task on the event loop's scheduler after a delay, reports each tick through changeEvent,
 * and repeats until it is stopped or reaches a tick limit. start schedules tickTask, each tick
 * reschedules itself while the timer runs, and stop or cancel withdraws the pending task. A repeat
 * limit of 0 means the timer repeats endlessly.
 */
package app.time

import app.core2.CrashReporter
import app.core2.getEventLoop
import app.core2.nowMillis
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadController

class DelayTimer {

    var delay = 0L
        private set
    var tickCount = 0
        private set
    var repeatCount = 0
        private set
    var isRunning = false
        private set

    var isCompleted = false
    private val scheduler: ThreadController
    private val tickTask: () -> Unit
    private var repeatLimit: Int = 0
    @JvmField
    var changeEvent = EventSignal<Event>()
    private var startTime = 0L

    constructor(delay: Long) : this(delay, 0);

    constructor(delay: Long, repetitions: Int) {
        var d = delay
        // checkNotNull throws when no event loop exists, so a timer can only be built where one is
        // available.
        this.scheduler = checkNotNull(getEventLoop())
        if (d > java.lang.Long.MAX_VALUE) {
            CrashReporter.setLong("delay", d)
            CrashReporter.recordException(IllegalStateException("RsTimer(), delay is too big, , shrinked"))
            d = java.lang.Long.MAX_VALUE
        }
        this.isRunning = false
        this.delay = d
        this.repeatLimit = repetitions
        this.tickTask = fun() {
            // A tick that arrives on another thread is reposted to the scheduler, so counting and
            // dispatch always happen on the scheduler's thread.
            if (!scheduler.isCurrentThread()) {
                // run the tick on the scheduler's thread
                scheduler.post(this.tickTask)
                return
            }
            if (!this.isRunning) {
                return
            }

            this.tickCount++

            if (this.repeatLimit != 0) {
                // On reaching the limit, stop() ends the run and zeroes tickCount before listeners
                // are notified.
                if (this.tickCount >= this.repeatLimit) {
                    this.stop()
                }
            }
            // This is cleared before dispatch, so a stop() called by a listener sets it again and
            // blocks the reschedule below.
            this.isCompleted = false
            this.changeEvent.dispatch(null)
            if (this.isRunning && !this.isCompleted) {
                // The next tick is scheduled after dispatch, so the delay counts from the end of
                // this tick.
                scheduler.schedule(this.tickTask, this.delay)
            }
        }
    }

    fun setRunning(value: Boolean) {
        if (this.isRunning == value) {
            return
        }
        if (value == true) {
            start()
        } else {
            stop()
        }
    }

    /**
     * Changes the delay, a running timer is restarted
     */
    fun setDelay(ms: Long) {
        var m = ms
        if (this.delay == m) {
            return
        }
        if (m > java.lang.Long.MAX_VALUE) {
            CrashReporter.setLong("delay", m)
            CrashReporter.recordException(IllegalStateException("RsTimer.setDelay(), delay is too big, shrinked"))
            m = java.lang.Long.MAX_VALUE
        }
        // A running timer restarts with the full new delay, and stop() also zeroes tickCount.
        if (this.isRunning) {
            this.stop()
            this.delay = m
            this.start()
            return
        }
        this.delay = m
    }

    /**
     * Start the timer
     */
    fun start() {
        if (this.isRunning == true) {
            return
        }
        if (this.repeatLimit != 0) {
            // not endless
            tickCount = 0
        }
        this.isRunning = true
        // elapsed counts from here and keeps growing after stop().
        this.startTime = nowMillis()
        this.scheduler.schedule(this.tickTask, this.delay)
    }

    fun stop() {
        if (this.isRunning == false) {
            return
        }
        this.isRunning = false
        this.isCompleted = true
        this.scheduler.cancel(this.tickTask)
        tickCount = 0
    }

    val elapsed: Long
        get() = nowMillis() - startTime

    fun cancel() {
        this.stop()
    }

    fun setRepeatLimit(limit: Int) {
        repeatLimit = limit
    }

    companion object

}
