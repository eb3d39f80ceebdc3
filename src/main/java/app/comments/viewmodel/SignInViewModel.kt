/*
 * Runs an activity-based sign-in through SignInClient and reports results through callbacks.
 * startSignIn passes the client's intent with request code 111 to onLaunchSignIn.
 * handleActivityResult then reads the returned intent and either forwards an id token through
 * onAccessToken or exchanges an auth code on the IO dispatcher. onSignInChanged is raised true and
 * then false around the exchange and around sign-out. signInClient must be assigned before
 * startSignIn runs or a result arrives, or an IllegalStateException is thrown.
 */
package app.comments.viewmodel

import android.content.Intent
import androidx.lifecycle.ViewModel
import app.signin.SignInClient
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.CommentsLogger

class SignInViewModel : ViewModel() {
  var onLaunchSignIn: ((Intent, Int) -> Unit)? = null
  var onSignInChanged: ((Boolean) -> Unit)? = null
  var onAccessToken: ((String?) -> Unit)? = null
  var onSignOut: (() -> Unit)? = null
  var onErrorMessage: ((String, Int) -> Unit)? = null

  var signInClient: SignInClient? = null

  private var tokenJob : Job? = null

  /**
   * Runs in its own scope, and tokenJob tracks it for cancelTokenRequest. Any failure, including a
   * missing client, goes to TokenExceptionHandler, which ends the busy state and delivers a null
   * token.
   */
  private fun requestAccessToken(authCode: String) {
    CommentsLogger.logComment("SignInViewModel", "requestAccessToken:")
    tokenJob = CoroutineScope(TokenExceptionHandler(this) + Dispatchers.Main).launch {
      onSignInChanged?.invoke(true)
      val signClient = this@SignInViewModel.signInClient ?: throw IllegalStateException("Required value was null.")
      val token = withContext(Dispatchers.IO) {
        signClient.fetchAccessToken(authCode)
      }
      onSignInChanged?.invoke(false)
      onAccessToken?.invoke(token)
    }
  }

  override fun onCleared() {
    onLaunchSignIn = null
    onSignInChanged = null
    onAccessToken = null
    onSignOut = null
    onErrorMessage = null
    signInClient = null
  }

  /**
   * Turns any failure of the token exchange into the same outcome as a missing token: busy off,
   * then onAccessToken(null).
   */
  private class TokenExceptionHandler(private val viewModel: SignInViewModel) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      exception.printStackTrace()
      viewModel.onSignInChanged?.invoke(false)
      viewModel.onAccessToken?.invoke(null)
    }
  }

  /**
   * Returns true for request code 111 even when data is null, so that result counts as handled;
   * every other code returns false. An id token is used before an auth code, and a result with
   * neither goes to onErrorMessage.
   */
  fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) : Boolean {
    CommentsLogger.logComment("SignInViewModel", "onActivityResult: resultCode=${resultCode}")
    when (requestCode) {
      111 -> {
        if (data == null) return true
        val signInClient = this.signInClient ?: throw IllegalStateException("Required value was null.")
        val result = signInClient.getSignInResultFromIntent(data)
        val idToken = result?.idToken
        CommentsLogger.logComment("SignInViewModel", "onActivityResult: received idToken ${idToken!= null}")
        if (idToken != null) {
          onAccessToken?.invoke(idToken)
        }
        else {
          val authCode = result?.authCode
          if (authCode != null) {
            requestAccessToken(authCode)
          }
          else {
            onErrorMessage?.invoke("Sign In Error!", 1)
          }
        }
        return true
      }
    }
    return false
  }

  fun startSignIn() {
    CommentsLogger.logComment("SignInViewModel", "onSignIn:")

    val signInClient = this.signInClient ?: throw IllegalStateException("Required value was null.")
    val signInIntent = signInClient.getSignInIntent()
    // 111 is the code handleActivityResult accepts, so both places must change together.
    onLaunchSignIn?.invoke(signInIntent, 111)
  }

  fun signOut() {
    CommentsLogger.logComment("SignInViewModel", "onSignOut:")
    onSignInChanged?.invoke(true)
    val signInClient = this.signInClient
    if (signInClient != null) {
      // The busy flag is cleared in the sign-out callback; with no client it is cleared at once.
      signInClient.signOut {
        onSignInChanged?.invoke(false)
        onSignOut?.invoke()
      }
    }
    else {
      onSignInChanged?.invoke(false)
      onSignOut?.invoke()
    }
  }

  /**
   * Cancelling skips onSignInChanged(false) and onAccessToken, because the exception handler is
   * not called for cancellation.
   */
  fun cancelTokenRequest() {
    tokenJob?.cancel()
    tokenJob = null
  }

  companion object {
  }
}
