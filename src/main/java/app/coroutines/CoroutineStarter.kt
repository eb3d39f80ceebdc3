/*
 * Runs a suspend block with a receiver at once on the caller's thread, without dispatching, and
 * handles an immediate result, a suspension or a thrown exception. startCoroutine applies the
 * completion's thread context around that first run and hands the outcome to the continuation.
 * runScoped runs the block against a ScopeCoroutine and turns its final state into a return value
 * or a thrown exception. In both, COROUTINE_SUSPENDED means the result arrives later through the
 * continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

fun <R, T> startCoroutine(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
  val intercepted = probeCoroutineCreated(completion)
  val result = runCatching {
    val context = completion.context
    // Installs the context's thread-local elements only for the synchronous part of the run; the
    // finally restores them even when the block throws.
    val oldState = updateThreadContext(context, null)
    try {
      block.startCoroutineUninterceptedOrReturn(receiver, intercepted)
    } finally {
      restoreThreadContext(context, oldState)
    }
  }

  // An exception thrown before the first suspension goes to the continuation instead of to the
  // caller.
  if (result.isFailure) {
    intercepted.resumeWithException(result.exceptionOrNull()!!)
  } else if (result.getOrNull() !== COROUTINE_SUSPENDED)
    // If the block suspended, it resumes the continuation itself later, so only a direct value is
    // passed on here.
    intercepted.resume(result.getOrNull() as T)
}

internal fun <T, R> runScoped(scope: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
  // A synchronous throw is wrapped as CompletedExceptionally so it goes through the same
  // completion path as a returned value.
  val result = runCatching { block.startCoroutineUninterceptedOrReturn(receiver, scope) }.getOrElse { CompletedExceptionally(it) }
  if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
  val state = scope.makeCompletingOnce(result)
  // COMPLETING_WAITING_CHILDREN means children are still active, so the scope finishes later.
  if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
  // A failed scope rethrows its cause to the caller instead of returning it.
  if (state is CompletedExceptionally) throw state.cause
  return state.unboxState()
}
