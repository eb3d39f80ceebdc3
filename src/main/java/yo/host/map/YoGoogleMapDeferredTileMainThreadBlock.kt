package yo.host.map

import app.map.tile.TileOverlayOptions2
import com.google.android.gms.maps.model.Tile
import kotlinx.coroutines.CoroutineScope

/**
 * Gets one tile from the overlay's provider, in the scope it runs in (the map's main thread
 * scope), as a 256 by 256 map tile.
 */
internal class YoGoogleMapDeferredTileMainThreadBlock(
    private val tileOverlayOptions: TileOverlayOptions2,
    private val x: Int,
    private val y: Int,
    private val z: Int
) : suspend (CoroutineScope) -> Tile {
    override suspend fun invoke(scope: CoroutineScope): Tile = Tile(256, 256, tileOverlayOptions.tileProvider.getTile(x, y, z))
}
