/*
 * Coroutine exception handler that prints the failure and then calls handleCommentsLoaded with
 * null. The failed operation ends through the same path as a load that produced no comments.
 */
package app.comments.viewmodel

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class DeleteCommentExceptionHandler(private val vm: CommentsViewModel) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        vm.handleCommentsLoaded(null)
    }
}
