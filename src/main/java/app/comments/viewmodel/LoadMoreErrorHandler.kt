/*
 * Coroutine exception handler tied to one caller's callback. It prints the failure and passes null
 * to deliverCommentsResult with that same callback, so the caller receives its answer through the
 * normal delivery path even when the fetch fails.
 */
package app.comments.viewmodel

import kotlinx.coroutines.CoroutineExceptionHandler
import app.state3.Resource
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LoadMoreErrorHandler(private val vm: CommentsViewModel,
    private val callback: (Resource<List<LogEntry>?>) -> Unit) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        vm.deliverCommentsResult(null, callback)
    }
}
