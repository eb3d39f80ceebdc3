/*
 * Coroutine exception handler that prints the failure and calls handleCommentsRefresh with null.
 * This matches how the download callback reports a failed or empty root-comment fetch.
 */
package app.comments.viewmodel

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class MuteUserExceptionHandler(private val vm: CommentsViewModel) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        vm.handleCommentsRefresh(null)
    }
}
