/*
 * Coroutine body that hands one loaded TileData to the controller's doOnTileDataLoaded, ignoring
 * its scope.
 */
package app.radar2

import app.radar.tile.TileData
import kotlinx.coroutines.CoroutineScope

internal class TileDataUpdateCoroutine(
    private val controller: TileOverlayController,
    private val tileData: TileData
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.doOnTileDataLoaded(tileData)
    }
}
