/*
 * Coroutine exception handler that prints the failure and resets sending and signedIn to false. It
 * then signs the repository out and, if a listener is set, reports a translated "Error" message.
 * The flags and session are cleared before the listener runs.
 */
package app.comments.viewmodel

import kotlinx.coroutines.CoroutineExceptionHandler
import app.state3.MessageInfo
import i18n.Strings
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LoadMoreExceptionHandler(private val vm: CommentsViewModel) :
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
