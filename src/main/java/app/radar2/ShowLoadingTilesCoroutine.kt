/*
 * When there are loading tiles and the controller's loadingVisible flag is set, clears the flag
 * and launches onLoadingStarted in the controller's scope. The callback therefore runs at most
 * once until something sets the flag again; a zero count does nothing.
 */
package app.radar2

import app.logging.DebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShowLoadingTilesCoroutine(
    private val loadingTileCount: Int,
    private val controller: TileOverlayController,
    private val onLoadingStarted: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (loadingTileCount != 0 && controller.loadingVisible) {
            DebugLog.verboseLog("YoRadar::TileOverlayController", "loading tiles started")
            controller.loadingVisible = false
            controller.scope.launch {
                onLoadingStarted.invoke()
            }
        }
    }
}
