package app.radar2

import kotlinx.coroutines.CoroutineScope

/**
 * Throws the given error from inside a coroutine.
 */
internal class ErrorRethrowCoroutine(
    private val error: Throwable
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        throw error
    }
}
