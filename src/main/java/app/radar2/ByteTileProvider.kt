/*
 * Serves one fixed byte array for every tile request, whatever its coordinates, and reports each
 * request's zoom to an optional listener.
 */
package app.radar2

import app.tiles.TileProvider

class ByteTileProvider(private val tileBytes: ByteArray) : TileProvider {

  private var listener: ((Int) -> Unit)? = null

  override fun getTile(x: Int, y: Int, zoom: Int): ByteArray? {
    listener?.invoke(zoom)
    return tileBytes
  }

  fun setTileRequestListener(listener: ((Int) -> Unit)?) {
    this.listener = listener
  }

  /**
   * The change and request listeners share one slot, so setting either replaces the other.
   */
  fun setTileChangeListener(listener: ((Int) -> Unit)?) = setTileRequestListener(listener)

  override fun dispose() {}
}
