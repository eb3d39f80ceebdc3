/*
 * Coroutine exception handler that prints the failure and then calls the view model's
 * handleCommentsLoaded with null in place of a loaded result. This sends the failure down the same
 * path a normal load takes.
 */
package app.comments.viewmodel

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ClearCommentsExceptionHandler(private val vm: CommentsViewModel) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        vm.handleCommentsLoaded(null)
    }
}
