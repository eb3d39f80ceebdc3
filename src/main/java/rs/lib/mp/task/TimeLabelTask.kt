/*
 * Finishes a fixed time after start, once its one-shot timer fires, labelling itself with the
 * elapsed and requested milliseconds. The timer listener is attached at construction. doFinish
 * stops the timer and removes the listener.
 */
package rs.lib.mp.task

import app.core2.nowMillis
import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * For debugging. Simply takes time.
 */
class TimeLabelTask(val durationMillis: Long) : Task() {
    private val timer = DelayTimer(durationMillis, 1)
    private var startMillis: Long = 0L

    /**
     * Elapsed time is measured from startMillis, which doStart sets. For example, the label might
     * read "debug, time=1003/1000".
     */
    private val timeListener = EventListener<Event> {
        val t = nowMillis() - startMillis
        label = ("debug, time=$t/$durationMillis")
        done()
    }

    init {
        timer.changeEvent.addListener(timeListener)
        progressable = true
    }

    protected override fun doFinish(event: TaskEvent) {
        timer.stop()
        timer.changeEvent.removeListener(timeListener)
    }

    protected override fun doStart() {
        startMillis = nowMillis()
        timer.start()
    }


    override fun toString(): String {
        return super.toString() + ", millis=" + durationMillis
    }

}
