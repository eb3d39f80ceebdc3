package rs.lib.mp.task

/**
 * Hands the answer to a re-sent error event back to the child event that it came from.
 */
class RetranslateErrorResultCallback(private val childEvent: TaskEvent) : TaskEvent.ResultCallback {
    override fun onResult(clearError: Boolean, isFinal: Boolean) {
        childEvent.resultCallback?.onResult(clearError, isFinal)
    }
}
