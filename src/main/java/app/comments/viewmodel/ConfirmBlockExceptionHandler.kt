/*
 * Coroutine exception handler that prints the failure and reports a translated "Error" message
 * through messageListener when one is set. Unlike the sibling handlers, it leaves the sending and
 * signed-in flags as they are.
 */
package app.comments.viewmodel

import kotlinx.coroutines.CoroutineExceptionHandler
import app.state3.MessageInfo
import i18n.Strings
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ConfirmBlockExceptionHandler(private val vm: CommentsViewModel) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        vm.messageListener?.invoke(
            MessageInfo(
                message = Strings.translate("Error"),
                false
            )
        )
    }
}
