/*
 * Serves radar tile bytes for one time moment and layer from a TileRepository. It also tracks a
 * set of expected initial tiles and fires an idle callback when the last of them finishes. getTile
 * copies each fetched tile's state into the shared TileStateTracker and removes finished keys from
 * the set. It returns an empty array after dispose, for a detached overlay, for a zoom below the
 * base zoom, and while a hidden overlay has loading disabled.
 */
package app.radar2

import app.core2.Config
import app.core2.writeLog
import app.logging.DebugLog
import app.radar.tile.TileRepository
import app.tiles.TileProvider

class RadarTileProvider(
  private val myTileRepository: TileRepository,
  private val myTimeMoment: TimeMoment,
  private val myApi: RadarLayer,
  private val tileStateRegistry: TileStateTracker,
  private var overlay: TileOverlayWrapper? = null
) : TileProvider {

  private var errorListener: ((Throwable) -> Unit)? = null
  private var idleCallback: (() -> Unit)? = null
  private var disposed = false
  private var enabled = true
  /**
   * Keys of the registered initial tiles, built with TileOverlayWrapper.createKey, mapped to their
   * last seen state; an entry is removed once its tile ends loaded or in error.
   */
  private val tileStates = LinkedHashMap<String, TileState>()
  private val emptyTile = ByteArray(0)

  fun registerItems(items: List<TileCoordinate>) {
    items.forEach {
      tileStates[TileOverlayWrapper.createKey(TileParams(it, myTimeMoment, myApi))] = TileState.DEFAULT
    }
  }

  override fun getTile(x: Int, y: Int, zoom: Int): ByteArray? {
    if (disposed) {
      return emptyTile
    }
    val tile = TileParams(x, y, zoom, myTimeMoment, myApi)
    val overlay = overlay

    if (overlay?.isDetached == true) {
      writeLog("RadarTileProvider", "getTile: $tile, skipping... Overlay removed!!!")
      return emptyTile
    }
    // Both conditions must hold: a null overlay never counts as hidden, and loading stays on while
    // tile loading is enabled. The skip log is written only while needsReset is still false.
    if (overlay?.isVisible == false && !enabled) {
      if (overlay?.needsReset == false) {
        writeLog(
          "RadarTileProvider",
          "getTile: $tile, skipping tile load. Overlay is invisible"
        )
      }
      overlay?.needsReset = true
      return emptyTile
    }
    // Each request that passes the checks above clears the overlay's ready flag before the fetch.
    overlay?.ready = false

    // Example with baseZoom 5: zoom 5 is fetched as high resolution, zoom 4 returns empty, and
    // zoom 7 is fetched as normal.
    if (myTileRepository.baseZoom == zoom) {
      tile.highRes = true
    } else if (zoom < myTileRepository.baseZoom) {
      writeLog(
        "RadarTileProvider",
        "getTile: WARNING, unsupported zoom level requested $zoom",
      )
      return emptyTile
    }

    val data = myTileRepository.getTile(tile)
    // When Config.logEnabled is set, a missing tile throws IllegalStateException through error()
    // instead of returning empty.
    if (Config.logEnabled && data == null) {
      error("getTile: tile data empty for $tile")
    }

    if (data == null) {
      DebugLog.info("RadarTileProvider", "getTile: tile data empty")
      return emptyTile
    }
    val tileState = data.toTileState()
    if (tileStateRegistry.getTileState(tile) != tileState) {
      tileStateRegistry.updateTileState(tile, tileState)
    }

    // A registered tile that is still loading keeps its key, now with the LOADING state.
    if (tileStates.containsKey(TileOverlayWrapper.createKey(tile)) && tileState == TileState.LOADING) {
      tileStates[TileOverlayWrapper.createKey(tile)] = tileState
    }
    // Only removing a key that was registered can empty the map, so unregistered tiles never fire
    // the idle callback. The callback fires on the removal that leaves the map empty; later
    // finished tiles find the map empty and skip this block.
    if (tileStates.isNotEmpty() && (tileState.isLoaded or tileState.isError)) {
      val prev = tileStates.remove(TileOverlayWrapper.createKey(tile))
      if (prev != null) {
        if (tileStates.isEmpty()) {
          idleCallback?.invoke()
        }
      }
    }
    DebugLog.verboseLog(
      "RadarTileProvider",
      "getTile: $tile state=${data.state}, tileStateMapSize=${tileStates.size}"
    )
    return data.data
  }

  fun setOnError(listener: ((Throwable) -> Unit)?) {
    errorListener = listener
  }

  fun setTileLoadingEnabled(enabled: Boolean) {
    this.enabled = enabled
  }

  fun setOnIdle(callback: (() -> Unit)?) {
    idleCallback = callback
  }

  override fun dispose() {
    disposed = true
  }

  fun setTileOverlay(overlay: TileOverlayWrapper?) {
    this.overlay = overlay
  }

  // The names the overlay controller uses.
  fun setInitialTiles(items: List<TileCoordinate>) = registerItems(items)
  fun setOnInitialTilesLoaded(callback: (() -> Unit)?) = setOnIdle(callback)
  fun setInvisibleTileLoadAllowed(allowed: Boolean) = setTileLoadingEnabled(allowed)
  fun setWrapper(wrapper: TileOverlayWrapper?) = setTileOverlay(wrapper)

  companion object {}
}
