/*
 * Carries progress units and a count of pending asynchronous responses for a task signal. Its
 * complete callback runs only when that count is zero. That happens either when dispatch completes
 * or when the last pending response is decremented after dispatch. Listeners can mark the event
 * and answer through the result callback. A target set directly takes precedence over the
 * inherited one.
 */
package rs.lib.mp.task

import app.core2.CrashReporter
import app.core2.Callback2
import rs.lib.mp.event.Event

open class TaskEvent(type: String) : Event(type) {
    fun interface ResultCallback {
        fun onResult(clearError: Boolean, isFinal: Boolean)
    }

    var units: Int = 0
    var totalUnits: Int = 0
    var pendingAsyncResponseCount: Int = 0
    var completeCallback: Callback2? = null
    var resultCallback: ResultCallback? = null

    private var ownTarget: Any? = null
    private var marked: Boolean = false

    /**
     * If listeners still hold pending responses, the callback is not run here. It runs later, from
     * decrementPendingAsyncResponse, when the count reaches zero.
     */
    protected override fun doDispatchComplete() {
        val callback = completeCallback ?: return
        if (pendingAsyncResponseCount == 0) {
            callback.run()
        }
    }

    /**
     * Each increment a listener makes must be matched by one call here. Going below zero, for
     * example from 0 to -1, is reported but not corrected. The callback fires only if dispatch
     * already happened and the count is exactly zero. A decrement before dispatch leaves the
     * firing to doDispatchComplete.
     */
    fun decrementPendingAsyncResponse() {
        pendingAsyncResponseCount--
        if (pendingAsyncResponseCount < 0) {
            CrashReporter.recordException(
                IllegalStateException("this.pendingAsyncResponseCount=${this.pendingAsyncResponseCount}")
            )
        }
        if (!myIsDispatched) return
        if (pendingAsyncResponseCount == 0) {
            completeCallback?.run()
        }
    }

    /**
     * The locally set target is read first, with the inherited target as fallback, so setting null
     * restores the fallback.
     */
    override var target: Any?
        get() = ownTarget ?: super.target
        set(value) {
            ownTarget = value
        }

    open val task: Task2 get() = target as Task2

    fun mark() {
        marked = true
    }

    val isMarked: Boolean
        get() = marked

    companion object {
        private const val START = "start"
        private const val PROGRESS = "progress"
        private const val ERROR = "error"
        private const val FINISH = "finish"
        private const val LABEL_CHANGE = "labelChange"

        /**
         * These public constants alias the private names, so the constants and the property
         * getters return the same strings.
         */
        const val START_EVENT = START
        const val PROGRESS_EVENT = PROGRESS
        const val ERROR_EVENT = ERROR
        const val FINISH_EVENT = FINISH
        const val LABEL_CHANGE_EVENT = LABEL_CHANGE

        val startEventType: String
            get() = START

        val progressEventType: String
            get() = PROGRESS

        val errorEventType: String
            get() = ERROR

        val finishEventType: String
            get() = FINISH

        val labelChangeEventType: String
            get() = LABEL_CHANGE
    }
}
