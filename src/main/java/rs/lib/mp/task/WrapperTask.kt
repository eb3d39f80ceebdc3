/*
 * Wraps a child task, forwarding its errors, progress and finish. It also finishes successfully
 * when a one-shot timer fires. On timer expiry, any error is cleared, completed is set, and
 * resultSignal fires before done. With finishWhenIdle set, start succeeds at once if the child is
 * not running. With retainErrors set, a child error ends in a normal finish.
 */
package rs.lib.mp.task

import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

/**
 * General-purpose [Task] wrapper. Propagates all events except it can also finish if idle
 * unlike regular [Task] behavior.
 *
 */
class WrapperTask(delay: Long, val childTask: Task2) : Task() {
    var retainErrors: Boolean = false
    @JvmField
    var finishWhenIdle: Boolean = false
    @JvmField
    var completed: Boolean = false
    private val timer = DelayTimer(delay, 1)
    @JvmField
    var resultSignal = EventSignal<Any>()

    /**
     * Timer expiry counts as success even if the child has already reported an error.
     */
    private val timerListener = EventListener<Event> {
        error = null
        errorEvent = null
        completed = true
        resultSignal.dispatch(null)
        done()
    }

    init {
        timer.changeEvent.addListener(timerListener)
    }

    /**
     * Cancelling this wrapper also cancels an unfinished child. Any other finish leaves the child
     * as it is.
     */
    protected override fun doFinish(event: TaskEvent) {
        timer.stop()
        timer.changeEvent.removeListener(timerListener)
        childTask.onErrorSignal.removeListener(errorListener)
        childTask.onFinishSignal.removeListener(finishListener)
        childTask.onProgressSignal.removeListener(progressListener)
        if (isCancelled && !childTask.isFinished) {
            childTask.cancel()
        }
    }

    protected override fun doStart() {
        // With finishWhenIdle set, an idle child is never started and no listeners are attached.
        if (finishWhenIdle && !childTask.isRunning) {
            done()
            return
        }
        childTask.onErrorSignal.addListener(errorListener)
        childTask.onFinishSignal.addListener(finishListener)
        childTask.onProgressSignal.addListener(progressListener)
        if (!childTask.isRunning) {
            childTask.start()
        }
        timer.start()
    }

    private val errorListener = EventListener<Event> {
        val e = it as TaskEvent
        retranslateOnError(e)
    }

    private val finishListener = EventListener<Event> {
        // A cancelled child is ignored here, so the wrapper keeps waiting for its timer or an
        // outside cancel.
        if (childTask.isCancelled) return@EventListener
        val error = childTask.error
        if (error != null) {
            if (retainErrors) {
                done()
            } else {
                errorFinish(error)
            }
        } else {
            done()
        }
    }

    /**
     * Units are read from the child itself, not from the event.
     */
    private val progressListener = EventListener<Event> {
        progress(childTask.units, childTask.totalUnits)
    }
}
