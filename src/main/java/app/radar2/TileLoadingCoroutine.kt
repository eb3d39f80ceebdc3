/*
 * Coroutine body that has the controller mark one tile as loading, ignoring its scope.
 */
package app.radar2

import kotlinx.coroutines.CoroutineScope

internal class TileLoadingCoroutine(
    private val controller: TileOverlayController,
    private val tile: TileParams
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.markTileLoading(tile)
    }
}
