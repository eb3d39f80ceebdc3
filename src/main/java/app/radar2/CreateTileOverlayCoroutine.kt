package app.radar2

import kotlinx.coroutines.CoroutineScope

/**
 * Calls the controller's overlay-created callback from a coroutine, doing nothing if it is null.
 */
internal class CreateTileOverlayCoroutine(
    private val controller: TileOverlayController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.onOverlayCreated?.invoke()
    }
}
