/*
 * Wraps a DelayTimer as a rescheduling timer. start creates it with the current interval and
 * subscribes to its change event and to the time service change event, and both dispatch
 * tickEvent. Each tick stops the timer, dispatches, then restarts it with the latest interval;
 * cancel undoes start.
 */
package app.widget.clock

import core.AppHolder
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.event.Signal
import app.time.DelayTimer
import time.TimeService

class ClockTimer {
    val tickEvent = Signal<Event>()
    private var intervalMs: Long = 1000L
    private var timer: DelayTimer? = null
    private val context = AppHolder.instance.get().getContext()

    fun setInterval(interval: Long) {
        this.intervalMs = interval
        timer?.let {
            it.setDelay(intervalMs)
        }
    }

    fun start() {
        if (timer != null) return

        val newTimer = DelayTimer(intervalMs)
        newTimer.changeEvent.add(tickListener)
        TimeService.getChangeEvent().add(resetListener)
        newTimer.start()
        timer = newTimer
    }

    fun cancel() {
        val timer = timer
        if (timer != null) {
            timer.changeEvent.remove(tickListener)
            TimeService.getChangeEvent().remove(resetListener)
            timer.stop()
            this.timer = null
        }
    }

    private val tickListener: EventListener<Event> = EventListener {
        val timer = timer ?: return@EventListener
        timer.stop()
        tickEvent.dispatch(null)
        // If a listener called cancel or start during the dispatch, the field no longer holds this
        // timer, and this timer is not restarted.
        if (this.timer !== timer) return@EventListener
        timer.setDelay(intervalMs)
        timer.start()
    }

    private val resetListener: EventListener<Any> = EventListener { tickEvent.dispatch(null) }
}
