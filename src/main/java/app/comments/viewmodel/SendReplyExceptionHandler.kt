/*
 * Coroutine exception handler that prints the failure and resets sending and signedIn to false. It
 * shows no message and leaves the repository session in place.
 */
package app.comments.viewmodel

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class SendReplyExceptionHandler(private val vm: CommentsViewModel) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        vm.sending.setValue(false)
        vm.signedIn.setValue(false)
    }
}
