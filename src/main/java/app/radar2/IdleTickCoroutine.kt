/*
 * Coroutine body that runs the controller's performWhenIdle and ignores the scope it receives.
 */
package app.radar2

import kotlinx.coroutines.CoroutineScope

internal class IdleTickCoroutine(
    private val controller: TileOverlayController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.performWhenIdle()
    }
}
