/*
 * Serves radar map tiles from a cache, downloading what is missing through a request dispatcher
 * and deriving tiles across zoom levels. getTile returns one of four things: a usable cached tile,
 * a low-res tile scaled from a loaded ancestor, a tile stitched from sub-tiles when the zoom is
 * below the api's minimum, or a loading placeholder after scheduleDownload enqueues requests.
 * pendingDownloads deduplicates downloads, and finished requests come back through the dispatcher
 * listener, where they are cached and then used to serve both wait lists. Results reach callers
 * through the TileListener field.
 */
package app.radar.tile

import app.core2.Config
import app.core2.nowMillis
import app.core2.writeLog
import app.tiles.TileImages
import app.logging.DebugLog.debug
import app.logging.DebugLog.verboseLog
import app.radar2.TileParams
import app.state4.ForecaRequestFactory
import app.state4.RequestDispatcher
import app.tiles.TileRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import yo.lib.mp.model.radar.CapabilitiesData

class TileRepository(
    private val myRequestManager: RequestDispatcher,
    private val myRequestFactory: ForecaRequestFactory
) {
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    init {
        // Kotlin runs this init block before the property initializers declared below it, so the
        // callback relies on those fields being set by the time the dispatcher first fires it.
        myRequestManager.setListener(object : RequestDispatcher.RequestListener {
            override fun onRequest(request: TileRequest) {
                // Completion work runs on the default dispatcher, while the pending map is a plain
                // HashMap also touched from callers of getTile, so each use of it is synchronized.
                scope.launch {
                    debug(TAG, "onDownloadFinished: %s", request.params)
                    // Order matters: handleDownloadFinished caches the downloaded tile first, and
                    // updateBiggerZoomTiles then reads that parent back through checkNotNull,
                    // which throws if it is absent.
                    handleDownloadFinished(request)
                    updateBiggerZoomTiles(request)
                    updateSmallerZoomTiles(request)
                    // The key is removed only after the waiting tiles are served, so a getTile
                    // arriving meanwhile sees the download as pending and does not enqueue it
                    // again.
                    synchronized(pendingDownloads) { pendingDownloads.remove(TileKeys.keyOf(request.params)) }
                }
            }
        })
    }

    // Zoom level whose tiles are downloaded to build low res tiles at bigger zoom levels
    val baseZoom = 4
    /**
     * Receives onTileRequested when downloads are scheduled and onTileReady for finished or
     * derived tiles; dispose sets it to null.
     */
    var listener: TileListener? = null

    private var generator: TileGenerator = TileZoomGenerator()
    private var disposed: Boolean = false
    private var cache: TileCache = DefaultTileCache

    /**
     * Maps a high-res parent at baseZoom to the low-res tiles at bigger zooms that are cropped
     * from it once it downloads.
     */
    private val waitingBigger = TileWaitList()
    /**
     * Maps a tile whose zoom is below the api's minimum to its sub-tiles at that minimum, all of
     * which must arrive before it can be stitched.
     */
    private val waitingSmaller = TileWaitList()

    /**
     * Image for STATE_LOADING placeholders; it stays empty until setLoadingTileBytes is called.
     */
    var loadingTileData: ByteArray = ByteArray(0)
    /**
     * Image for STATE_ERROR tiles, set through setErrorTileData or setTileBytes.
     */
    private var errorTileData: ByteArray = ByteArray(0)

    /**
     * When this is null, isZoomSupported treats every zoom as supported, while getTilesAtMinZoom
     * throws.
     */
    var capabilities: CapabilitiesData? = null

    companion object TileKeys {
        private const val TAG = "YoRadar::TileRepository"

        /**
         * The key leaves out api and highRes, so params that differ only in those share one
         * pending entry; x 3, y 5, zoom 4 give a key that starts with 3_5_4_.
         */
        private fun keyOf(params: TileParams): String {
            val time = params.timeMoment.toString()
            return "${params.x}_${params.y}_${params.zoom}_$time"
        }
    }

    /**
     * Requests enqueued but not yet finished, keyed by keyOf and guarded by their own monitor.
     */
    private val pendingDownloads = HashMap<String, TileRequest>()

    private fun handleDownloadFinished(request: TileRequest) {
        val success = request.success

        val bytes = request.data
        val requestTileParams = request.params
        // Marks the params as high-res before the lookup, so both the cache lookup and any new
        // tile treat the download as full resolution.
        requestTileParams.highRes = true

        val existingTile = getCachedTile(requestTileParams)

        // On failure, a previously loaded tile is kept and its access time refreshed; otherwise
        // createTile caches either the new data or an error tile, and the listener gets a tile
        // either way.
        val tile = if (!success && existingTile?.isLoaded() == true) {
            // If request failed, reuse existing loaded tile
            existingTile.accessedAt = nowMillis()
            existingTile
        } else {
            // Else create a new tile
            createTile(success, bytes, requestTileParams)
        }
        listener?.onTileReady(tile)
    }

    /**
     * Check if a bigger zoom tile is waiting for data from Smaller zoom.
     * If yes, generate the waiting tiles from the downloaded one in background.
     */
    private suspend fun updateBiggerZoomTiles(request: TileRequest) {
        val success = request.success
        val bytes = request.data
        val requestTileParams = request.params
        val tileWaitingForData = waitingBigger.childrenOf(requestTileParams)
        if (tileWaitingForData.isNullOrEmpty())
            return

        withContext(Dispatchers.IO) {
            var invalidateNeeded = false

            for (outOfDateTileParams in tileWaitingForData) {
                // Each waiting tile starts out as a cached error tile and is replaced only when
                // the download brought non-empty data.
                var tile = createTile(false, null, outOfDateTileParams)

                if (success && (bytes != null && bytes.isNotEmpty())) {
                    invalidateNeeded = true
                    val parent = checkNotNull(cache.get(requestTileParams))
                    tile = checkNotNull(generator.scaleTile(outOfDateTileParams, parent))
                    // The error entry that createTile put above is removed before the scaled tile
                    // is cached.
                    invalidateTile(outOfDateTileParams)
                    cacheTile(tile)
                }
                listener?.onTileReady(tile)
            }
        }

        // Cleared once all children are served, so later low-res requests register this parent
        // afresh.
        waitingBigger.remove(requestTileParams)
    }

    /** Called when a tile has been downloaded to check if a smaller tile is waiting for a bigger tile. */
    private fun updateSmallerZoomTiles(request: TileRequest) {
        val requestTileParams = request.params

        // key is the below-minimum-zoom tile this download was fetched for, if any; waitList holds
        // all of its sub-tiles, not just the finished one.
        val key = waitingSmaller.parentOf(requestTileParams)
        val waitList = if (key != null) waitingSmaller.childrenOf(key) else null
        if (key == null) return

        if (waitList == null) return

        var canGenerateTile = true
        var hasLoading = false

        val subTileList = mutableListOf<TileData>()
        for (tileParams in waitList) {
            val tile = getCachedTile(tileParams)
            // The loop stops at the first missing or failed sub-tile, and key stays on the wait
            // list so a later download repeats this check.
            if (tile == null || tile.isError()) {
                canGenerateTile = false
                break
            } else if (tile.isLoading()) {
                hasLoading = true
            }
            subTileList.add(tile)
        }

        if (!canGenerateTile) return

        verboseLog(TAG, "updateWaitingSmallerZoomRequestsTileData: loaded all subtiles for %s", key)

        var tileData: ByteArray? = null
        // Stitching happens only when no sub-tile is a loading placeholder; otherwise tileData
        // stays null and createTile gets success false.
        if (!hasLoading) {
            debug(TAG, "updateWaitingSmallerZoomRequestsTileData: creating tile %s", key)
            val subParams = getTilesAtMinZoom(key).map { checkNotNull(cache.get(it)) }
            tileData = TileImages.stitchTiles(subParams)
        }
        val tile = createTile(!hasLoading, tileData, key)
        key.highRes = true

        listener?.onTileReady(tile)
        waitingSmaller.remove(key)
    }

    private fun hasUsableTile(tileParams: TileParams): Boolean {
        val tile = cache.get(tileParams) ?: return false
        // A loaded high-res tile satisfies any request, while a loaded low-res tile satisfies only
        // a low-res one; a cached low-res tile asked for as high-res gives false.
        if (tile.isLoaded()) {
            return tile.params.highRes
                    || tileParams.highRes == tile.params.highRes
        }
        return false
    }

    private fun isZoomSupported(tileParams: TileParams): Boolean {
        // With no capabilities, or no extent for the api, every zoom counts as supported and
        // the tile is downloaded directly.
        return capabilities?.getImageData(tileParams.api.index)?.extent
            ?.let { it.minZoom <= tileParams.zoom } ?: true
    }

    private fun getTilesAtMinZoom(tileParams: TileParams): List<TileParams> {
        // Callers reach this only after isZoomSupported returned false, which needs both
        // capabilities and the api's extent to be present.
        val imageData = checkNotNull(checkNotNull(capabilities).getImageData(tileParams.api.index))
        val minZoom = checkNotNull(imageData.extent).minZoom
        return TileZoomGenerator.TileSplitter.split(tileParams, minZoom)
    }

    // Generate low res tile from existing high res tile
    private fun generateTileFromParent(tileParams: TileParams, parent: TileParams): TileData {
        // The parent comes from findLoadedParentTile; if it is no longer loaded, an error tile is
        // returned and is not cached here.
        val cachedParent: TileData = checkNotNull(cache.get(parent))

        return if (cachedParent.isLoaded()) {
            debug(TAG, "getTile: generating tile for: %s", tileParams)
            checkNotNull(generator.scaleTile(tileParams, cachedParent))
        } else {
            TileData(tileParams, TileLoadState.STATE_ERROR, errorTileData)
        }
    }

    private fun createTile(success: Boolean, bytes: ByteArray?, requestTileParams: TileParams): TileData {
        val tileData = if (success)
            // A success without bytes throws here.
            checkNotNull(bytes)
        else
            errorTileData
        val tile = TileData(requestTileParams, tileData)

        if (success) {
            tile.loadedAt = nowMillis()
            tile.state = TileLoadState.STATE_LOADED
        } else {
            tile.state = TileLoadState.STATE_ERROR
        }

        // Every tile created here, error or loaded, goes into the cache.
        cache.put(tile)
        return tile
    }

    // Build low res tile from higher res one
    private fun buildTileFromHigherRes(tileParams: TileParams): TileData? {
        val subParams = getTilesAtMinZoom(tileParams)

        val tiles = ArrayList<TileData>(subParams.size)
        for (subTileParams in subParams) {
            val tile = cache.get(subTileParams)
            // Any sub-tile that is missing, unloaded or still loading makes this return null, so
            // getTile falls back to downloading.
            if (tile == null || !tile.isLoaded() || tile.isLoading())
                return null
            tiles.add(tile)
        }

        val tileData = TileImages.stitchTiles(tiles)
        verboseLog(TAG, "getHigherResTileData: creating tile %s", tileParams)
        // Not cached here; getTile caches it.
        return TileData(tileParams, tileData)
    }

    private fun scheduleDownload(tileParams: TileParams) {
        // Low res tiles at bigger zooms are built from their parent tile at base zoom
        val downloadParams = if (!tileParams.highRes && tileParams.zoom > baseZoom) {
            listener?.onTileRequested(tileParams)
            val parent = getParentTile(tileParams)
            waitingBigger.add(parent, tileParams)
            parent
        } else {
            tileParams
        }
        // An already pending download skips everything below, including the minimum-zoom split.
        if (synchronized(pendingDownloads) { pendingDownloads.containsKey(TileKeys.keyOf(downloadParams)) }) return

        val tilesToDownload = mutableListOf<TileParams>()
        tilesToDownload.add(downloadParams)

        // Below the api's minimum zoom the tile itself is not fetched; instead, each of its
        // minimum-zoom sub-tiles that is neither loaded nor pending is fetched and put on
        // waitingSmaller.
        if (!isZoomSupported(tileParams)) { // Use higher res
            tilesToDownload.clear()
            listener?.onTileRequested(tileParams)
            val subParams = getTilesAtMinZoom(tileParams)
            for (newTileParams in subParams) {
                newTileParams.highRes = true
                val tile = cache.get(newTileParams)
                if (tile == null || !tile.isLoaded()) {
                    if (!synchronized(pendingDownloads) { pendingDownloads.containsKey(TileKeys.keyOf(newTileParams)) }) {
                        tilesToDownload.add(newTileParams)
                        waitingSmaller.add(tileParams, newTileParams)
                    }
                }
            }
        }

        for (params in tilesToDownload) {
            debug(TAG, "downloadTile: %s", params)
            listener?.onTileRequested(params)

            val request = myRequestFactory.createRequest(params)

            // The key is recorded before enqueue, so a second request before completion sees it as
            // pending.
            synchronized(pendingDownloads) { pendingDownloads[TileKeys.keyOf(params)] = request }
            myRequestManager.enqueue(request)
        }
    }

    // Download a tile and return it from cache or as a loading placeholder
    private fun requestAndGetTile(tileParams: TileParams): TileData? {
        scheduleDownload(tileParams)

        val tile = cache.get(tileParams)
        // A cached placeholder is not returned as it is but replaced with a fresh one built from
        // the current loadingTileData.
        if (tile != null && !tile.isLoading())
            return tile

        // Return a loading placeholder for UI
        val loadingTile = TileData(tileParams, TileLoadState.STATE_LOADING, loadingTileData)
        cacheTile(loadingTile)
        return loadingTile
    }

    // Find a parent tile that is loaded anywhere between baseZoom and current zoom level
    private fun findLoadedParentTile(tileParams: TileParams?): TileParams? {
        // Zooms at or below baseZoom get no parent search.
        if (tileParams == null || tileParams.zoom <= baseZoom)
            return null

        // The nearest ancestor is checked first: zoom 6 with baseZoom 4 probes parents at zooms 5,
        // 4 and 3.
        for (zoom in tileParams.zoom downTo baseZoom) {
            val parent = generator.getParentParams(tileParams, zoom - 1)
            val parentTile = cache.get(parent)

            if (parentTile?.isLoaded() == true)
                return parent
        }

        return null
    }

    fun getTileAsync(
        tileParams: TileParams,
        listener: TileListener
    ) {
        val tile = getTile(tileParams)
        // The callback fires only for a loaded tile of matching resolution; any later result goes
        // to the listener field, not to this parameter.
        if (tile != null && tile.isLoaded() && tileParams.highRes == tile.params.highRes)
            listener.onTileReady(tile)
    }

    fun dispose() {
        disposed = true
        synchronized(pendingDownloads) { pendingDownloads.clear() }
        listener = null
        // Detaches from the dispatcher so no further completions are handled.
        myRequestManager.setListener(null)
    }

    fun getTile(tileParams: TileParams): TileData? {
        val logOutputEnabled = Config.logEnabled
        // Zooms below baseZoom return null without touching the cache or the network.
        if (tileParams.zoom < baseZoom) {
            writeLog(TAG, "getTile: WARNING, unsupported zoom level requested " + tileParams.zoom)
            return null
        }

        if (hasUsableTile(tileParams))
            return cache.get(tileParams)

        val parentParams = findLoadedParentTile(tileParams)
        // isLoading means that a loaded ancestor exists, not that this tile is loading.
        val isLoading = parentParams != null
        var tile: TileData? = cache.get(tileParams)

        // On placeholder, wait for data
        if (tile != null && tile.isLoading() && !isLoading)
            // Reached only when no loaded ancestor exists, so no download is scheduled again.
            return tile

        var shouldRequestTile = true

        if (!isZoomSupported(tileParams)) {
            tile = buildTileFromHigherRes(tileParams)
            if (tile != null) {
                shouldRequestTile = false
                // The stitched tile is built from full-resolution sub-tiles, so the params are
                // marked high-res.
                tileParams.highRes = true
                cacheTile(tile)
            }
        } else if (isLoading && !tileParams.highRes) {
            // A loaded ancestor can supply the low-res tile, so nothing is downloaded.
            shouldRequestTile = false
        }

        if (parentParams != null && !tileParams.highRes) {
            // We always have rendered version, just generate low res version from the parent one
            tile = generateTileFromParent(tileParams, parentParams)
            if (tile.isLoaded())
                cacheTile(tile)
        }

        if (shouldRequestTile) {
            // Overwrites any tile generated from a parent above with the cached entry or a
            // placeholder.
            tile = requestAndGetTile(tileParams)
        }

        return tile
    }

    private fun cacheTile(tile: TileData) {
        cache.put(tile)
    }

    private fun getParentTile(tileParams: TileParams): TileParams {
        // Always targets baseZoom and marks the result high-res, matching the params that
        // handleDownloadFinished marks on completion.
        val params = generator.getParentParams(tileParams, baseZoom)
        params.highRes = true
        return params
    }

    fun invalidateTile(tileParams: TileParams) {
        cache.remove(tileParams)
    }

    fun setErrorTileData(errorTileData: ByteArray) {
        this.errorTileData = errorTileData
    }

    fun getCachedTile(tileParams: TileParams): TileData? {
        return cache.get(tileParams)
    }

    // The names the overlay controller uses.
    fun getTileData(tileParams: TileParams): TileData? = getCachedTile(tileParams)
    fun loadTile(tileParams: TileParams, listener: TileListener) = getTileAsync(tileParams, listener)
    fun getHighResZoom(): Int = baseZoom
    fun getLoadingTile(): ByteArray = loadingTileData
    /**
     * Sets the error tile image, not the loading one.
     */
    fun setTileBytes(bytes: ByteArray) = setErrorTileData(bytes)
    fun setLoadingTileBytes(bytes: ByteArray) {
        loadingTileData = bytes
    }
    fun invalidate(tileParams: TileParams) = invalidateTile(tileParams)
    fun cancel() = dispose()
}
