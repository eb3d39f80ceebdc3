/*
 * Coroutine exception handler that prints the failure, sets sending to false and sets loading to
 * true. It then reports RequestStatus.ERROR through onStateChangedAlt and a translated "Error"
 * message through messageListener; each of these two calls is skipped when its callback is null.
 */
package app.comments.viewmodel

import app.state3.MessageInfo
import app.state3.RequestStatus
import kotlinx.coroutines.CoroutineExceptionHandler
import i18n.Strings
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class SendCommentExceptionHandler(private val vm: CommentsViewModel) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        vm.sending.setValue(false)
        vm.loading.setValue(true)
        vm.onStateChangedAlt?.invoke(RequestStatus.ERROR)
        vm.messageListener?.invoke(
            MessageInfo(
                message = Strings.translate("Error"),
                false
            )
        )
    }
}
