/*
 * Coroutine exception handler, keyed as CoroutineExceptionHandler so it replaces any other handler
 * in the context it joins. On an uncaught failure it prints the stack trace and sets the view
 * model's sending flag to false. It then sends a translated "Error" message through
 * messageListener, and skips that message when no listener is set.
 */
package app.comments.viewmodel

import kotlinx.coroutines.CoroutineExceptionHandler
import app.state3.MessageInfo
import i18n.Strings
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class BlockUserExceptionHandler(private val vm: CommentsViewModel) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        vm.sending.setValue(false)
        vm.messageListener?.invoke(
            MessageInfo(
                message = Strings.translate("Error"),
                false
            )
        )
    }
}
