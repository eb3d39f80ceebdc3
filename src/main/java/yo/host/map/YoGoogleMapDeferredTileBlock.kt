/*
 * Acts as a suspending function that sends the creation of one tile at x, y, z to the map's
 * main-thread scope, then suspends until that tile is ready. The scope passed to invoke goes
 * unused.
 */
package yo.host.map

import com.google.android.gms.maps.model.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import app.map.tile.TileOverlayOptions2

internal class YoGoogleMapDeferredTileBlock(
    private val yoGoogleMap: YoGoogleMap,
    private val tileOverlayOptions: TileOverlayOptions2,
    private val x: Int,
    private val y: Int,
    private val z: Int
) : suspend (CoroutineScope) -> Tile {
    override suspend fun invoke(scope: CoroutineScope): Tile {
        // The tile is produced on the map's main thread scope and awaited here.
        val deferredTile: Deferred<Tile> = yoGoogleMap.mainThreadScope.async(
            block = YoGoogleMapDeferredTileMainThreadBlock(tileOverlayOptions, x, y, z)
        )
        return deferredTile.await()
    }
}
