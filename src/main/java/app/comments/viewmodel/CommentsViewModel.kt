package app.comments.viewmodel

import androidx.lifecycle.ViewModel
import app.state3.MessageInfo
import app.state3.RequestStatus
import i18n.Strings
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class CommentsViewModel : ViewModel() {

  var onStateChanged: ((RequestStatus) -> Unit)? = null
  var messageListener: ((MessageInfo) -> Unit)? = null

  /**
   * Installed as a coroutine exception handler, so an uncaught failure moves the request to ERROR
   * and shows a localized, non-blocking message instead of crashing.
   */
  class ErrorHandler(key: CoroutineExceptionHandler.Key, private val viewModel: CommentsViewModel) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      exception.printStackTrace()
      // Status is reported before the message, so listeners see the ERROR state when the message
      // arrives.
      viewModel.onStateChanged?.invoke(RequestStatus.ERROR)
      val message = Strings.localize("Error")
      viewModel.messageListener?.invoke(MessageInfo(message, false))
    }
  }
}
