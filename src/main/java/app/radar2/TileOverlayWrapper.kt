/*
 * Tracks which tiles an overlay is loading, grouped by zoom level, and keeps the observable loaded
 * flag in step with them. setTileLoading records a tile and clears loaded, and setTileLoaded
 * removes it and sets loaded once no zoom group holds a tile; after each, validate checks that
 * loaded is true exactly when nothing is loading. Visibility changes go through the attached
 * TileOverlay2, so hide, show and reset throw while no overlay is attached. When a tile finishes
 * on a shown wrapper, needsReset is set, and the next show clears the overlay's tile cache. The
 * tileOverlay property and the on/is methods are aliases over the same state.
 */
package app.radar2

import app.logging.DebugLog
import app.map.tile.TileOverlay2
import rs.lib.mp.event.ObservableValue

/**
 * Wraps a TileOverlay2 and tracks the tiles it is loading
 */
class TileOverlayWrapper(val id: String, loaded: Boolean) {
    var overlay: TileOverlay2? = null
        private set
    /**
     * Starts as true and is then overwritten with the constructor argument in init.
     */
    val loaded = ObservableValue(true)
    /**
     * Outer key is the zoom level as a string; inner key is createKey's x_y_zoom string, so the
     * same tile at two time moments shares one entry.
     */
    private val loadingTileMap: MutableMap<String, MutableMap<String, TileParams>> = mutableMapOf()
    var isShown = false
        private set
    var isDetached = false
        private set
    /**
     * Set by setTileLoaded when a shown wrapper had tiles loading; cleared by reset, attach and
     * setStale(false).
     */
    var needsReset = false
    val isVisible: Boolean
        get() = overlay?.isVisible() ?: false

    /**
     * Cleared on every tile state change, set again on release
     */
    var ready = true

    init {
        this.loaded.value = loaded
    }

    private fun getOrCreateTileMap(key: String) = loadingTileMap.getOrPut(key) { mutableMapOf() }

    /**
     * Call it after any state change
     */
    private fun validate() {
        // Together the two checks require loaded to equal the negation of hasLoadingTiles(), in
        // either direction.
        check(loaded.value || hasLoadingTiles()) { "Validation failed for $id" }
        check(!(loaded.value && hasLoadingTiles())) { "Validation failed for $id" }
    }

    /**
     * Sets the overlay invisible
     */
    fun hide() {
        DebugLog.verboseLog("YoRadar::TileOverlayWrapper", "hide: $id")
        setVisible(false)
        isShown = false
    }

    override fun toString(): String = "loaded=${loaded.value},shown=$isShown,visible=$isVisible,loadingTileMap=$loadingTileMap"

    /**
     * The overlay is removed from the map first, then attach(null) drops the reference, marks the
     * wrapper detached and clears needsReset.
     */
    fun release() {
        isShown = false
        isDetached = true
        overlay?.remove()
        attach(null)
        ready = true
    }

    fun reset() {
        DebugLog.verboseLog("YoRadar::TileOverlayWrapper", "reset: $id")
        // Throws if no overlay is attached.
        checkNotNull(overlay).clearTileCache()
        needsReset = false
    }

    fun setTileLoaded(params: TileParams) {
        ready = false
        // Captured before the removal, so it is true whenever any tile was recorded as loading,
        // including this one. Example: a shown wrapper with one tile loading finishes that tile:
        // the value is true, the map empties, loaded becomes true and needsReset is set.
        var needsReset = hasLoadingTiles()
        // Removing a key that was never recorded changes nothing; if no tile was loading at all,
        // the local flag is false and only loaded may change.
        getTileMapFor(params).remove(createKey(params))
        if (!isShown) {
            needsReset = false
        }
        if (!hasLoadingTiles() && !loaded.value) {
            loaded.value = true
            DebugLog.verboseLog("YoRadar::TileOverlayWrapper", "setTileLoaded: $params. All tiles loaded, needsReset=$needsReset")
        }
        // This path only ever sets the property; clearing is left to reset, attach or setStale.
        if (needsReset) {
            this.needsReset = true
        }
        validate()
    }

    fun setTileLoading(params: TileParams) {
        ready = false
        val map = getTileMapFor(params)
        // Read before the flag is cleared, so the log line is written only on the switch from
        // loaded to loading, not for every further tile.
        val notifyLoading = loaded.value
        map[createKey(params)] = params
        if (notifyLoading) {
            DebugLog.verboseLog("YoRadar::TileOverlayWrapper", "setTileLoading: %s. Overlay loading ...", params)
        }
        loaded.value = false
        validate()
    }

    /**
     * Grouping by zoom lets hasNoLoadingTiles check a single zoom level.
     */
    private fun getTileMapFor(tileParams: TileParams) = getOrCreateTileMap(tileParams.zoom.toString())

    /**
     * Attaches a new overlay; null marks the wrapper as detached
     */
    fun attach(overlay: TileOverlay2?) {
        // Passing null leaves the wrapper detached with no overlay to show, hide or reset.
        needsReset = false
        isShown = true
        this.overlay = overlay
        isDetached = overlay == null
    }

    /**
     * Makes the overlay visible and resets its tile cache if needed
     */
    fun show() {
        // Both values are read before setVisible changes anything; reset runs even if the overlay
        // was already visible.
        val needsReset = this.needsReset
        val isVisible = isVisible
        DebugLog.verboseLog("YoRadar::TileOverlayWrapper", "show: $id visible=$isVisible, needsReset=$needsReset")
        if (!isVisible) {
            setVisible(true)
            isShown = true
        }
        if (needsReset) {
            reset()
        }
    }

    private fun setVisible(visible: Boolean) {
        checkNotNull(overlay).setVisible(visible)
    }

    /**
     * Zoom groups stay in the map after their tiles are removed, so the check looks for any
     * non-empty group rather than an empty outer map.
     */
    fun hasLoadingTiles(): Boolean {
        return loadingTileMap.values.find { it.isNotEmpty() } != null
    }

    /**
     * A zoom never seen gets an empty group created, so it reports true.
     */
    fun hasNoLoadingTiles(index: Int): Boolean {
        return getOrCreateTileMap(index.toString()).isEmpty()
    }

    // The names the overlay controller uses.
    var tileOverlay: TileOverlay2?
        get() = overlay
        set(value) = attach(value)

    fun onTileLoaded(params: TileParams) = setTileLoaded(params)
    fun onTileLoading(params: TileParams) = setTileLoading(params)
    fun isZoomLoaded(zoom: Int): Boolean = hasNoLoadingTiles(zoom)
    fun isLoading(): Boolean = hasLoadingTiles()
    /**
     * Under the invariant kept by validate, this equals loaded.value.
     */
    fun isComplete(): Boolean = loaded.value && !hasLoadingTiles()
    fun isStale(): Boolean = needsReset
    fun setStale(stale: Boolean) {
        needsReset = stale
    }

    companion object {

        /**
         * Creates cache key for a tile from its x, y and zoom
         */
        fun createKey(tileParams: TileParams): String {
            // Example: x=3, y=5, zoom=7 gives "3_5_7"; the time moment and layer are not part of
            // the key.
            return tileParams.x.toString() + "_" + tileParams.y + "_" + tileParams.zoom
        }
    }
}
