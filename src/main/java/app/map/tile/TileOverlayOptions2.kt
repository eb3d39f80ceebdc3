package app.map.tile

import app.tiles.TileProvider

/**
 * A tile layer to add to a map: where its tiles come from, how see-through it is, whether it
 * shows, a name for the logs, and whether tiles are asked for on the main thread (deferred) or on
 * the map's tile thread.
 */
class TileOverlayOptions2 @JvmOverloads constructor(
    val tileProvider: TileProvider,
    val transparency: Float,
    val visible: Boolean,
    val id: String,
    val isDeferred: Boolean = true
) {
    override fun toString(): String = "$id, visible=$visible, transparency=$transparency, deferred=$isDeferred"
}
