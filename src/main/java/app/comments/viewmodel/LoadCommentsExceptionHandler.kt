/*
 * Coroutine exception handler that prints the failure and clears both the sending and signed-in
 * flags. It then signs the repository out and only after that reports a translated "Error"
 * message. Because of this order, a listener reacting to the message already sees the signed-out
 * state.
 */
package app.comments.viewmodel

import kotlinx.coroutines.CoroutineExceptionHandler
import app.state3.MessageInfo
import i18n.Strings
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LoadCommentsExceptionHandler(private val vm: CommentsViewModel) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        vm.sending.setValue(false)
        vm.signedIn.setValue(false)
        vm.repository.signOut()
        vm.messageListener?.invoke(
            MessageInfo(
                message = Strings.translate("Error"),
                false
            )
        )
    }
}
