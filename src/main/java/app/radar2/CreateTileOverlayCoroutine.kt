package app.radar2

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the controller's pending action (the load of the initial tiles) from a coroutine, once
 * the live moment's first tiles have loaded; does nothing if there is none.
 */
internal class CreateTileOverlayCoroutine(
    private val controller: TileOverlayController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.pendingAction?.invoke()
    }
}
