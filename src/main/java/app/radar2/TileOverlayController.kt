/*
 * Shows weather radar as map tile overlays, with one overlay wrapper per time moment, and runs
 * playback and idle-time reloading of visible tiles. showOverlays puts up a loading overlay and
 * hands it a callback that loads or reuses capabilities. applyCapabilities validates them, builds
 * the sorted moment list and its wrappers, shows the current moment and registers the camera
 * listener. Tile loads report back through TileListener objects into markTileLoading and
 * doOnTileDataLoaded, which keep tileStateRegistry, the wrappers and the loading status in step.
 * Most work runs on the main-dispatcher scope and is keyed by momentKey strings. dispose tears
 * everything down and sets the disposed flag that late callbacks check.
 */
package app.radar2

import app.radar.tile.TileCacheManager
import app.radar.tile.TileData
import app.radar.tile.TileListener
import app.radar.tile.TileRepository
import app.time.DateTimeUtil
import app.time.DelayTimer
import app.core2.Analytics
import app.core2.Config
import app.core2.CrashReporter
import log.Logger
import app.core2.nowMillis
import app.logging.DebugLog
import app.tiles.TileMath
import app.state3.TriState
import app.state4.ForecaRequestFactory
import app.state4.RequestDispatcher
import app.thread.ThreadGuard
import app.debug.DebugTileOverlay
import mapapi.YoMap
import mapapi.cameraPosition
import mapapi.maxZoom
import mapapi.minZoom
import mapapi.visibleRegion
import mapapi.CameraPosition2
import app.geo.GeoPoint
import mapapi.LatLngBounds2
import mapapi.VisibleRegion2
import app.map.tile.TileOverlay2
import app.map.tile.TileOverlayOptions2
import app.tiles.TileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.CapabilitiesLoadTask
import yo.lib.mp.model.radar.Extent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.ValueEvent

private const val TAG = "YoRadar::TileOverlayController"

/**
 * radarVariant matters only for MapRegion.UNITED_STATES, where 0 selects the NWS layer;
 * requestFactory is passed into the TileRepository built below.
 */
class TileOverlayController(
    private val myMap: YoMap,
    private val myLocationCategory: MapRegion,
    private val radarVariant: Int,
    @JvmField val requestFactory: ForecaRequestFactory
) {

    companion object {
        /**
         * Overlays and renderer handles are keyed by the moment's string form, so a null moment
         * gives "null" and two moments that print alike share one slot.
         */
        private fun momentKey(moment: TimeMoment?): String = moment.toString()
    }

    /**
     * True from onPlayClick until stopPlayback; while set, finished loads do not restart the idle
     * timer and onFrameSwitch advances frames.
     */
    private var playing = false
    /**
     * Latch that lets markTileLoading dispatch "tiles" on refreshEvent only once per loading
     * round; doOnTileDataLoaded clears it when the round ends.
     */
    private var tilesLoading = false
    private var debugOverlayLayer: DebugTileOverlay? = null
    private var debugTileOverlay: TileOverlay2? = null
    /**
     * Set as the last step of dispose; tile listeners and the capabilities finish handler check it
     * so they do nothing after teardown.
     */
    internal var disposed = false
    /**
     * The idle listener needs at least 2000 ms since this stamp before it acts; camera changes,
     * loaded tiles, pause and moment switches refresh it.
     */
    internal var lastInteractionTime: Long = 0L
    /**
     * Null whenever no idle timer runs; ensureIdleTimer creates one only if this is null, and
     * cancelIdleTimer nulls it again.
     */
    internal var idleTimer: DelayTimer? = null
    /**
     * While a touch is being tracked, idle timer events are ignored.
     */
    internal var touchActive: Boolean = false
    private var loadingOverlay: TileOverlay2? = null
    /**
     * Set by showLoadingOverlay; the loading provider's change listener only acts while it is
     * true.
     */
    internal var loadingVisible = false
    /**
     * Set by performAfterOverlaysAdded to start the initial tile loads; onCameraChange drops it
     * when the user zooms out below the starting zoom.
     */
    internal var pendingAction: (() -> Unit)? = null
    /**
     * Set when the camera target moves and cleared by showOverlay; it only keeps onCameraChange
     * from logging every intermediate position.
     */
    private var cameraMoving: Boolean = false
    private var zoomListener: ((Int) -> Unit)? = null
    /**
     * The pending playback coroutine; each run schedules the next one and overwrites this field,
     * so cancelling it stops the chain.
     */
    private var playbackJob: Job? = null
    private var currentMoment: TimeMoment? = null

    private val tileChangeSignal: EventSignal<Any> = EventSignal()
    /**
     * Starts at 0,0 so the first camera event at any other target counts as movement and marks
     * overlays stale.
     */
    private var lastCameraPoint: GeoPoint = GeoPoint(0.0, 0.0)

    /**
     * Each idle timer event passes through three gates: the timer still exists, 2000 ms have
     * passed since the last interaction, and no touch is active. Example: interaction at 10 000
     * and event at 11 500 gives delta 1500 and is skipped, while an event at 12 100 goes on. If
     * any overlay is still loading, the timer is cancelled, and doOnTileDataLoaded restarts it
     * once loading ends; otherwise an idle tick is launched on the scope.
     */
    private val idleTimerListener = EventListener<Event> {
        if (idleTimer == null) throw IllegalStateException("RsTimer null")
        if (idleTimer == null) return@EventListener
        val currentTime = nowMillis()
        val delta = currentTime - lastInteractionTime
        if (delta < 2 * 1000) return@EventListener
        if (touchActive) return@EventListener
        if (hasLoadingOverlays()) {
            cancelIdleTimer()
        } else {
            scope.launch(block = IdleTickCoroutine(this))
        }
    }

    /**
     * Starts ready, becomes loading in showOverlays, becomes error when capabilities fail
     * validation or yield no layers, and becomes ready again in performAfterOverlaysAdded.
     */
    var statusEvent: ValueEvent<TriState> = ValueEvent(TriState.ready())
        private set

    @JvmField
    var refreshEvent: EventSignal<String> = EventSignal()
    @JvmField
    var capabilitiesSignal: EventSignal<Any> = EventSignal()
    @JvmField
    var playSignal: EventSignal<Any> = EventSignal()
    @JvmField
    var stopSignal: EventSignal<Any> = EventSignal()
    /**
     * Carries the index in timeMoments of the frame now shown, or of the starting frame when
     * playback begins.
     */
    @JvmField
    var frameSignal: EventSignal<Int> = EventSignal()

    /**
     * One wrapper per moment key; reads and writes go through overlays(), and lookups throw where
     * a wrapper must exist.
     */
    private val tileOverlays: HashMap<String, TileOverlayWrapper> = HashMap()
    /**
     * Renderer per moment key, filled in createTileOverlay and disposed in removeOverlays;
     * insertion order is kept.
     */
    private val tileOverlayHandles: MutableMap<String, TileProvider> = LinkedHashMap()
    /**
     * Last TileData seen for each cache key, so a reload replaces the older entry;
     * invalidateErrorTiles scans it.
     */
    private val tileStates: HashMap<String, TileData> = HashMap()
    /**
     * Per-tile state such as LOADING or ERROR, shared with every renderer created in
     * createTileOverlay.
     */
    private val tileStateRegistry = TileStateTracker()
    /**
     * Main-dispatcher scope onto which repository, renderer and timer callbacks hop; dispose
     * cancels it first so queued work does not run.
     */
    internal val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Kept sorted by ByValueComparator in addOverlayWrapper; positions in this list are the frame
     * indices used by playback and frameSignal.
     */
    private val timeMoments: MutableList<TimeMoment> = ArrayList()
    /**
     * Read from the camera during construction; initialZoom keeps this first value for the
     * zoom-out check in onCameraChange.
     */
    private var currentZoom: Int = currentZoomLevel()
    private val initialZoom: Int = currentZoom

    /**
     * The TileCacheManager object itself, initialized here; dispose removes its entries and
     * releases it.
     */
    private val tileProvider: TileCacheManager = TileCacheManager.apply { initialize() }

    private val requestDispatcher: RequestDispatcher = RequestDispatcher().apply { setEnabled(true) }

    /**
     * Repository-level events are moved onto the main scope. Per-request listeners created in
     * requestTimeMomentTiles and requestHighResTiles call straight into this class.
     */
    internal val tileManager: TileRepository = TileRepository(requestDispatcher, requestFactory).also {
        it.listener = (object : TileListener {
            override fun onLoadStart(params: TileParams) {
                scope.launch(block = TileLoadingCoroutine(this@TileOverlayController, params))
            }

            override fun onLoaded(tileData: TileData) {
                scope.launch(block = TileDataUpdateCoroutine(this@TileOverlayController, tileData))
            }
        })
    }

    /**
     * Assigned in init, replaced by the live moment in validateCapabilities, and restored as
     * current by removeOverlayData.
     */
    private var defaultMoment: TimeMoment

    /**
     * Disables rotation and sets the cache max age to 600 000 ms (10 minutes). It then stamps the
     * cache time and seeds a provisional moment for the selected layer; applyCapabilities clears
     * this list and rebuilds it from the capabilities.
     */
    init {
        myMap.uISettings.rotateGesturesEnabled = false
        tileProvider.setMaxAge(10 * 60 * 1000L)
        tileProvider.time = nowMillis()
        val radarLayer = selectRadarLayer()
        val timeMoment = TimeMoment(tileProvider.time, radarLayer)
        timeMoments.add(timeMoment)
        setCurrentMoment(timeMoment)
        defaultMoment = timeMoment
        DebugLog.info(TAG, "init: locationCat=$myLocationCategory")
    }

    /**
     * Debug dump for the current moment; it throws if there is no current moment or no wrapper for
     * it.
     */
    fun dumpState() {
        val moment = checkNotNull(currentMoment)
        DebugLog.info(TAG, "dumpState: currentMoment$moment")

        val wrapper = checkNotNull(currentOverlay())
        DebugLog.info(TAG, "dumpState: current overlay $wrapper")

        val tiles = visibleTileParams()
        DebugLog.info(TAG, "dumpState: visible tiles ${tiles.size}")

        for (region in tiles) {
            val tile = TileParams(region, moment, moment.api)
            DebugLog.info(TAG, "dumpState: tile $tile")
            DebugLog.info(TAG, "dumpState: tile data ${tileManager.getTileData(tile)}")
            DebugLog.info(TAG, "dumpState: registry data ${tileStateRegistry.getState(tile)}")
        }
    }

    /**
     * Returns null when no tile at the current zoom contains the point, or when the repository
     * holds no data for that tile of the current moment.
     */
    fun getTileAt(point: GeoPoint, region: LatLngBounds2): StatefulTileParams? {
        val tileRegion = TileMath.findTileContaining(point, region, currentZoomLevel())
            ?: return null
        val selectedMoment = checkNotNull(currentMoment)
        val params = TileParams(tileRegion, selectedMoment, selectedMoment.api)
        return tileManager.getTileData(params)?.let {
            StatefulTileParams(params, it.state)
        }
    }

    /**
     * Central completion handler for every tile load. It records the tile's state and data,
     * notifies the moment's wrapper, and may reset an overlay that went stale. Once no overlay is
     * loading, it decides whether the loading round has ended.
     */
    internal fun doOnTileDataLoaded(tileData: TileData) {
        if (disposed) {
            return
        }
        // The registry is written only when the state differs, so repeated loads with the same
        // outcome cause no write.
        if (tileStateRegistry.getState(tileData.params) != tileData.toTileState()) {
            tileStateRegistry.setState(tileData.params, tileData.toTileState())
        }
        lastInteractionTime = nowMillis()
        tileStates[TileCacheManager.keyOf(tileData.params)] = tileData
        val moment = tileData.params.moment
        // Throws if the moment's wrapper was removed while the load was in flight.
        val overlay = overlays()[momentKey(moment)]
            ?: throw IllegalStateException("Required value was null.")
        overlay.onTileLoaded(tileData.params)

        val hasLoading = hasLoadingOverlays()
        // A tile from a zoom the camera has left, for example 6 after zooming to 7, still signals
        // listeners once nothing is loading.
        if (tileData.params.zoom != currentZoomLevel() && !hasLoading) {
            capabilitiesSignal.dispatch()
        }

        // Reset only when this load completes the current zoom for a wrapper marked stale by
        // camera movement, so tiles are redrawn for the new view.
        if (currentZoomLevel() == tileData.params.zoom &&
            overlay.isZoomLoaded(currentZoomLevel()) &&
            overlay.isStale()
        ) {
            DebugLog.debug(
                TAG,
                "doOnTileDataLoaded: resetting Overlay. Triggered by ${tileData.params} load"
            )
            resetTileOverlay(moment)
        }

        // The round is not over while any wrapper still loads.
        if (hasLoading) {
            return
        }

        // During playback the round stays open while findLoadedMoment still names a moment;
        // otherwise listeners hear the end and the latch reopens for the next markTileLoading.
        if (!(playing && findLoadedMoment() != null)) {
            DebugLog.debug(
                TAG,
                "doOnTileDataLoaded: loading finished"
            )
            capabilitiesSignal.dispatch()
            tilesLoading = false
        }

        if (!playing) {
            ensureIdleTimer()
        }
    }

    private fun resetTileOverlay(timeMoment: TimeMoment) {
        DebugLog.debug(TAG, "resetTileOverlay: moment=$timeMoment")
        val overlay = overlays()[momentKey(timeMoment)]
        if (overlay == null) {
            DebugLog.info(TAG, "resetTileOverlay: overlay NOT found!")
            return
        }
        overlay.reset()
    }

    /**
     * Stops the timer and removes all of its listeners before nulling the field, so a stopped
     * timer can no longer reach idleTimerListener.
     */
    internal fun cancelIdleTimer() {
        if (idleTimer == null) {
            return
        }
        DebugLog.info(TAG, "cancelIdleTimer")
        idleTimer?.run {
            stop()
            changeEvent.removeAll()
            idleTimer = null
        }
    }

    /**
     * Throws if no job is stored; stopPlayback calls this only while playing.
     */
    private fun cancelPlaybackTimer() {
        DebugLog.debug(TAG, "cancelPlaybackTimer")
        checkNotNull(playbackJob).cancel()
        playbackJob = null
    }

    /**
     * Picks visible tiles of the current moment whose data is loaded but outdated, sets their
     * highRes flag and returns them. Tiles the repository has no data for are skipped. An outdated
     * tile in the error state throws in debug mode and is otherwise reported, but it is still
     * collected.
     */
    private fun collectHighResTileParams(): List<TileParams> {
        val tiles = visibleTileParams()
        val moment = checkNotNull(currentMoment)
        val result = ArrayList<TileParams>()
        var hasStateLoading = false
        for (region in tiles) {
            val tile = TileParams(region, moment, moment.api)
            val tileData = tileManager.getTileData(tile) ?: continue
            if (isTileOutdated(tileData)) {
                if (tileStateRegistry.getState(tile).isError()) {
                    val message = "Error stated NOT allowed: $tile"
                    if (Config.debugMode) {
                        throw IllegalStateException(message)
                    }
                    CrashReporter.report(IllegalStateException(message))
                }
                tile.highRes = true
                result.add(tile)
            }
            // Only used in the log line below.
            if (tileStateRegistry.getState(tile) == TileState.LOADING) {
                hasStateLoading = true
            }
        }
        if (result.isEmpty()) {
            DebugLog.info(
                TAG,
                "collectHighResTileParamsForLoading: nothing to load. hasLoadingTiles=${hasStateLoading}"
            )
        }
        return result
    }

    /**
     * NWS only for the United States with variant 0; every other case is Foreca.
     */
    val radarKind: RadarKind
        get() {
            val kind = if (myLocationCategory == MapRegion.UNITED_STATES) {
                if (radarVariant == 0) RadarKind.NWS_RADAR else RadarKind.FORECA
            } else RadarKind.FORECA
            return kind
        }

    /**
     * Builds the renderer for one moment and attaches it to the map. For the live moment, the
     * renderer is seeded with the visible tiles and launches a coroutine once they finish loading.
     * In debug mode, renderer errors are rethrown on the main scope. The renderer is registered
     * under the moment key and linked both ways with the wrapper.
     */
    private fun createTileOverlay(timeMoment: TimeMoment, wrapper: TileOverlayWrapper): TileOverlay2 {
        DebugLog.debug(TAG, "createTileOverlay: time=${timeMoment.label}")
        val renderer = TileOverlayRenderer(
            tileManager,
            timeMoment,
            timeMoment.api,
            tileStateRegistry
        )
        renderer.setInvisibleTileLoadAllowed(myMap.isInvisibleOverlayTileLoadAllowed)
        if (timeMoment.isNow) {
            val overlay = renderer
            overlay.setInitialTiles(visibleTileParams())
            overlay.setOnInitialTilesLoaded {
                Logger.log(TAG, "onInitialLiveTilesLoadFinished: ")
                scope.launch(block = CreateTileOverlayCoroutine(this))
            }
        }
        if (Config.debugMode) {
            renderer.setOnError {
                scope.launch(block = ErrorRethrowCoroutine(it))
            }
        }
        tileOverlayHandles[momentKey(timeMoment)] = renderer
        renderer.setWrapper(wrapper)
        val options = TileOverlayOptions2(renderer, 0.4f, true, timeMoment.toString())
        val overlay = myMap.addTileOverlay(options)
        wrapper.tileOverlay = overlay
        return overlay
    }

    /**
     * Outdated means loaded, not high-res, and older than 60 000 ms, or 10 000 ms in debug mode.
     * Example: loaded at 100 000 and checked at 170 000 gives 70 000, which exceeds 60 000.
     * High-res tiles never count as outdated.
     */
    private fun isTileOutdated(tileData: TileData): Boolean {
        val maxAge = if (Config.debugMode) 10000L else 60000L
        return tileData.isLoaded() && !tileData.params.highRes && nowMillis() - tileData.loadTime > maxAge
    }

    /**
     * Returns the first moment other than the current one whose visible tiles are not ready yet,
     * or the current moment if its overlay has not finished loading.
     */
    private fun findLoadedMoment(): TimeMoment? {
        // Throws when the current moment has no wrapper, because the search below starts from that
        // wrapper.
        val overlay = overlays()[momentKey(currentMoment)]
            ?: throw IllegalStateException(
                "Current overlay can't be null overlayCount=\$${overlays().size}, $currentMoment, momentCount=${timeMoments.size}"
            )
        // The other moments are searched in timeMoments order only when the current wrapper is
        // flagged loaded and all its visible tiles are loaded or failed; null then means every
        // moment is ready.
        if (overlay.loaded.value) {
            val current = checkNotNull(currentMoment)
            if (isMomentReady(current)) {
                val iterator = timeMoments.iterator()
                while (iterator.hasNext()) {
                    val timeMoment = iterator.next()
                    if (timeMoment != currentMoment && !isMomentReady(timeMoment)) {
                        return timeMoment
                    }
                }
                return null
            }
        }

        return currentMoment
    }

    /**
     * Circular search that starts after the current index and wraps to 0. Example: five moments
     * with current 2, moment 3 not ready and moment 4 ready gives 4. If nothing else is ready, the
     * search comes back around and returns the current index, which onFrameSwitch treats as
     * nothing to show.
     */
    private fun findNextLoadedFrame(): Int {
        val currentIndex = timeMoments.indexOf(currentMoment)
        var i = if (currentIndex + 1 > timeMoments.size - 1) 0 else currentIndex + 1
        while (!hasLoadedMoment(timeMoments[i])) {
            if (i == currentIndex) {
                return currentIndex
            }

            i = if (i >= timeMoments.size - 1) 0 else i + 1
        }

        return i
    }

    private fun setCurrentMoment(timeMoment: TimeMoment?) {
        currentMoment = timeMoment
    }

    /**
     * A missing wrapper is only logged.
     */
    private fun hideOverlay(timeMoment: TimeMoment?) {
        DebugLog.info(TAG, "hideOverlay: moment=$timeMoment")
        val overlay = overlays()[momentKey(timeMoment)]
        if (overlay == null) {
            DebugLog.info(TAG, "hideOverlay: overlay NOT found!")
            return
        }
        overlay.hide()
    }

    /**
     * True as soon as any wrapper reports loading.
     */
    internal fun hasLoadingOverlays(): Boolean {
        val overlays = overlays()
        var count = 0
        if (!overlays.isEmpty()) {
            for ((_, overlay) in overlays) {
                if (overlay.isLoading()) {
                    ++count
                }
            }
        }
        return count > 0
    }

    private fun hideCurrentOverlay() {
        hideOverlay(currentMoment)
    }

    /**
     * Called before a request is sent and again from the repository's onLoadStart; the registry
     * write is skipped when the tile is already LOADING. Throws if the tile's moment has no
     * wrapper.
     */
    internal fun markTileLoading(it: TileParams) {
        if (!tilesLoading) {
            refreshEvent.dispatch("tiles")
            tilesLoading = true
        }
        val key = momentKey(it.moment)
        val timeMoment = overlays()[key]
            ?: throw IllegalStateException("Overlay null for $it")
        val loading = tileStateRegistry.getState(it)
        if (loading != TileState.LOADING) {
            tileStateRegistry.setState(it, TileState.LOADING)
        }
        timeMoment.onTileLoading(it)
    }

    /**
     * Creates the loading overlay once, from the repository's loading-tile bytes. Its change
     * listener hands the callback to ShowLoadingTilesCoroutine when the change value is nonzero
     * and loadingVisible is set. Later calls only make the existing overlay visible again; the
     * listener keeps the callback from the first call.
     */
    private fun showLoadingOverlay(timeMoment: () -> Unit) {
        loadingVisible = true
        if (loadingOverlay == null) {
            val loadingProvider = ByteTileProvider(tileManager.getLoadingTile()).apply {
                setTileChangeListener {
                    if (loadingVisible && it != 0) {
                        scope.launch(block = ShowLoadingTilesCoroutine(it, this@TileOverlayController, timeMoment))
                    }
                }
            }
            val options = TileOverlayOptions2(loadingProvider, 0.4f, true, "loading", false)
            loadingOverlay = myMap.addTileOverlay(options)
        }
        loadingOverlay?.isVisible = true
    }

    private fun currentOverlay(): TileOverlayWrapper? {
        return overlays()[momentKey(currentMoment)]
    }

    /**
     * Map overlays are created lazily on first show, because addOverlayWrapper passes
     * visible=false; moments never shown have no map overlay. Returns silently if the moment has
     * no wrapper.
     */
    private fun showOverlay(timeMoment: TimeMoment) {
        DebugLog.debug(TAG, "showOverlay: moment=$timeMoment")
        val overlay = overlays()[momentKey(timeMoment)] ?: return
        val tileOverlay = overlay.tileOverlay
        if (tileOverlay == null) {
            createTileOverlay(timeMoment, overlay)
        }

        cameraMoving = false
        overlay.show()
    }

    private fun showCurrentMoment() {
        showOverlay(checkNotNull(currentMoment))
    }

    /**
     * Regions without a match fall back to the 15-minute precipitation forecast layer.
     */
    private fun selectRadarLayer(): RadarLayer = when (myLocationCategory) {
        MapRegion.UNITED_STATES -> if (radarVariant == 0) RadarLayer.NWS_RADAR else RadarLayer.FORECA_NA_RADAR
        MapRegion.EU -> RadarLayer.FORECA_EU_RADAR
        MapRegion.JAPAN -> RadarLayer.FORECA_JAPAN_RADAR
        MapRegion.AUSTRALIA -> RadarLayer.FORECA_AUSTRALIA_RADAR
        else -> RadarLayer.FORECA_PRECIP_FORECAST_15MIN
    }

    /**
     * A target change marks shown overlays stale. On maps that cannot enforce a minimum zoom, a
     * zoom below minZoom is corrected by hand: the listener is detached during moveCamera so the
     * correction does not re-enter this method, then restored. A real zoom change notifies
     * zoomListener, stops playback and drops pendingAction below the starting zoom. Every accepted
     * event also refreshes lastInteractionTime.
     */
    internal fun onCameraChange(cameraPosition: CameraPosition2) {
        if (lastCameraPoint != cameraPosition.target) {
            if (!cameraMoving) {
                DebugLog.debug(
                    TAG,
                    "onCameraChange: pos=${cameraPosition.target}"
                )
            }
            lastCameraPoint = cameraPosition.target
            cameraMoving = true
            markOverlaysStale()
        }

        val currentZoomLevel = TileMath.toInt(cameraPosition.zoom)
        if (!myMap.supportsSettingMinMaxZoom && currentZoomLevel < myMap.minZoom) {
            val pos = cameraPosition.target
            myMap.setOnCameraChangeListener(null)
            myMap.moveCamera(pos, myMap.minZoom)
            setOnCameraChangeListener()
        } else {
            val didZoomChange = currentZoomLevel != currentZoom
            if (didZoomChange) {
                zoomListener?.invoke(currentZoomLevel)
                DebugLog.debug(
                    TAG,
                    "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b",
                    currentZoom,
                    currentZoomLevel,
                    cameraPosition.zoom,
                    didZoomChange
                )
                currentZoom = currentZoomLevel
                stopPlayback()
                if (currentZoomLevel < initialZoom) {
                    pendingAction = null
                }
                val currentIndex = timeMoments.indexOf(currentMoment)
                // The current moment must be in the list, since frame indices are derived from its
                // position.
                if (currentIndex == -1) {
                    throw IllegalStateException("Current moment index $currentIndex, current=$currentMoment, momentCount=${timeMoments.size}")
                }
            }

            lastInteractionTime = nowMillis()
            if (!playing) {
                ensureIdleTimer()
            }
        }
    }

    /**
     * Mark overlays as out of date when moving the map.
     */
    private fun markOverlaysStale() {
        overlays().values.forEach { overlay ->
            if (overlay.isStale()) return@forEach
            // Wrappers never shown have no map tiles that could go out of date.
            if (overlay.tileOverlay == null) return@forEach
            overlay.setStale(true)
        }
    }

    /**
     * Runs after capabilities produced overlays. Starts the idle timer, shows the live moment,
     * marks status ready and leaves the initial tile loading to pendingAction. With no live moment
     * it returns after starting the timer and leaves statusEvent unchanged.
     */
    private fun performAfterOverlaysAdded() {
        DebugLog.info(
            TAG,
            "performAfterOverlaysAdded: time moments count ${timeMomentsList.size}"
        )
        ensureIdleTimer()
        val liveMoment = timeMomentsList.firstOrNull { it.isNow }
        if (liveMoment == null) {
            return
        }
        statusEvent.value = TriState.ready()
        showOverlay(liveMoment)
        pendingAction = { startLoadInitialTiles() }
    }

    /**
     * Every tile recorded in tileStates whose registry state is ERROR is invalidated, across all
     * moments. The touched moment's overlay is then reset so its renderer asks for tiles again;
     * the refresh event is posted to the scope rather than sent inline.
     */
    private fun invalidateErrorTiles(tileParams: StatefulTileParams) {
        DebugLog.debug(TAG, "invalidateErrorTiles: tileParams=$tileParams")
        scope.launch { refreshEvent.dispatch("refresh") }
        for (key in tileStates.keys) {
            val tileData = checkNotNull(tileStates[key])
            val params = tileData.params
            if (tileStateRegistry.getState(params) == TileState.ERROR) {
                tileManager.invalidate(params)
            }
        }
        resetTileOverlay(tileParams.moment)
    }

    /**
     * Does nothing without a current wrapper. While that wrapper is loading it also leaves the
     * idle timer running, so a later tick retries. Otherwise the timer is stopped before the
     * high-res checks, so at most one high-res request is made per idle period.
     */
    internal fun performWhenIdle() {
        DebugLog.info(TAG, "performWhenIdle")
        if (currentOverlay() == null) {
            return
        }
        if (isCurrentOverlayLoading()) {
            DebugLog.info(TAG, "performWhenIdle: tiles loading")
            return
        }
        cancelIdleTimer()
        if (!shouldLoadHighResTiles(checkNotNull(currentMoment))) {
            return
        }
        val params = collectHighResTileParams()
        if (params.isEmpty()) {
            return
        }
        requestHighResTiles(params)
    }

    /**
     * Gated by the remote flag; throws if capabilities, image data or extent are missing. The zoom
     * must lie inside the extent, ends included: with extent 3..7, zoom 7 passes and zoom 8 does
     * not.
     */
    private fun shouldLoadHighResTiles(current: TimeMoment): Boolean {
        val flag = YoModel.remoteConfig.getBoolean("radar_load_high_res_tiles")
        if (!flag) {
            return false
        }
        val caps = checkNotNull(tileManager.capabilities)
        val image = checkNotNull(caps.getImageData(current.api.id))
        val extent = checkNotNull(image.extent)
        val zoom = currentZoomLevel()
        return (zoom <= extent.maxZoom) && (zoom >= extent.minZoom)
    }

    private fun isCurrentOverlayLoading(): Boolean = currentOverlay()?.run {
        isLoading()
    } ?: false

    /**
     * Ready means every visible tile has data that is loaded or failed. An empty visible list, at
     * zoom 0 or with a single tile, counts as ready.
     */
    private fun isMomentReady(moment: TimeMoment): Boolean {
        val tiles = visibleTileParams()
        for (region in tiles) {
            val params = TileParams(region, moment, moment.api)
            val state = tileManager.getTileData(params) ?: return false
            if (!state.isLoaded() && !state.isFailed()) {
                return false
            }
        }
        return true
    }

    private fun hasLoadedMoment(moment: TimeMoment): Boolean {
        return isMomentReady(moment)
    }

    /**
     * Debug builds only, and created at most once.
     */
    private fun ensureDebugOverlay() {
        if (!Config.debugMode || debugOverlayLayer != null) {
            return
        }
        val renderer = DebugTileOverlay()
        debugOverlayLayer = renderer
        val options = TileOverlayOptions2(renderer, 0.5f, true, "debug")
        debugTileOverlay = myMap.addTileOverlay(options)
    }

    /**
     * The first call creates the overlay; later calls flip its visibility.
     */
    fun toggleDebugOverlay() {
        val overlay = debugTileOverlay
        if (overlay == null) {
            ensureDebugOverlay()
        } else {
            overlay.isVisible = !overlay.isVisible
        }
    }

    /**
     * Requests tiles for moments from the current index up to extraFrames, inclusive, skipping
     * wrappers already loaded or loading. A config value of -1 means every later moment. Example:
     * ten moments, current 3 and config 2 give endIndex 9 and extraFrames min(9, 5) = 5, so
     * moments 3, 4 and 5 are requested.
     */
    internal fun startLoadInitialTiles() {
        DebugLog.info(TAG, "loadInitialTiles")
        val currentIndex = timeMoments.indexOf(currentMoment)
        val endIndex = timeMoments.size - 1
        val configValue =
            YoModel.remoteConfig.getLongParameter("radar_preload_frame_count")
                .toInt()
        val extraFrames = if (configValue == -1) endIndex else Math.min(
            endIndex,
            configValue + currentIndex
        )
        val tileParams = visibleTileParams()
        var index = currentIndex
        if (currentIndex <= extraFrames) {
            while (true) {
                val moment = timeMoments[index]
                val overlay = overlays()[momentKey(moment)] ?: throw IllegalStateException("Required value was null.")
                val hasImage: Boolean = overlay.loaded.value

                if ((hasImage ||
                            overlay.isLoading())
                ) {
                    if (moment == currentMoment) {
                        if (overlay.isComplete()) {
                            DebugLog.info(
                                TAG,
                                "loadInitialTiles: overlay loaded. Resetting overlay ..."
                            )
                        }
                    }
                } else {
                    requestTimeMomentTiles(moment, tileParams)
                }

                if (index == extraFrames) {
                    break
                }

                ++index
            }
        }
    }

    /**
     * Returns the backing list itself, so callers see later clears and re-sorts.
     */
    val timeMomentsList: List<TimeMoment>
        get() = timeMoments

    /**
     * Entry point for showing radar. Capabilities are loaded, or reused if the repository already
     * has them, only through the loading overlay's callback.
     */
    fun showOverlays() {
        DebugLog.debug(TAG, "showOverlays")
        statusEvent.value = TriState.loading()
        showLoadingOverlay {
            if (tileManager.capabilities == null) {
                loadCapabilities()
            } else {
                val capabilitiesData = tileManager.capabilities
                applyCapabilities(capabilitiesData)
            }
        }
    }

    /**
     * Stores whatever capabilities the task produced, or null when the result is missing;
     * applyCapabilities then reports the error status for null.
     */
    internal fun onCapabilitiesTaskFinished(task: CapabilitiesLoadTask) {
        capabilitiesSignal.dispatch()
        val result = task.result
        val capabilities = result?.capabilities?.capabilitiesData
        tileManager.capabilities = capabilities
        val caps = tileManager.capabilities
        applyCapabilities(caps)
        // Again with the frames applied: with their tiles cached no tile load dispatches it.
        capabilitiesSignal.dispatch()
    }

    /**
     * Must run on the thread ThreadGuard accepts. An already finished task is handled
     * synchronously; otherwise the handler waits for the finish signal and is skipped after
     * dispose.
     */
    internal fun loadCapabilities() {
        ThreadGuard.check()
        refreshEvent.dispatch("caps")
        val task = YoModel.radar.load()
        if (task.isFinished()) {
            onCapabilitiesTaskFinished(task)
        } else {
            task.onFinishSignal.add {
                if (!disposed) {
                    onCapabilitiesTaskFinished(task)
                }
            }
        }
    }

    /**
     * Releases each wrapper and disposes its renderer by the same key, then empties the wrapper
     * map and the moment list.
     */
    private fun removeOverlays() {
        DebugLog.info(TAG, "removeOverlays")
        for (key in overlays().keys) {
            overlays()[key]?.release()
            tileOverlayHandles[key]?.dispose()
        }
        overlays().clear()
        timeMoments.clear()
    }

    private fun ensureIdleTimer() {
        if (idleTimer != null) {
            return
        }
        startIdleTimer()
    }

    /**
     * Precondition is that no timer exists; every change event of the new DelayTimer runs
     * idleTimerListener.
     */
    private fun startIdleTimer() {
        DebugLog.info(TAG, "startIdleTimer")
        check(idleTimer == null)
        val timer = DelayTimer(300L)
        idleTimer = timer
        timer.changeEvent.addListener(idleTimerListener)
        timer.start()
    }

    /**
     * The map must pass a camera position; a null event throws.
     */
    private fun setOnCameraChangeListener() {
        myMap.setOnCameraChangeListener(object : EventListener<CameraPosition2> {
            override fun onEvent(e: CameraPosition2?) {
                if (e == null) {
                    throw IllegalStateException("Required value was null.")
                }

                onCameraChange(e)
            }
        })
    }

    /**
     * frameSignal reports the starting index, so listeners know which frame playback begins from.
     */
    private fun startPlayback() {
        startPlaybackTimer()
        val index = timeMoments.indexOf(currentMoment)
        frameSignal.dispatch(index)
    }

    /**
     * Throws if a playback chain is already scheduled.
     */
    private fun startPlaybackTimer() {
        check(playbackJob == null)
        schedulePlaybackFrameSwitch()
    }

    /**
     * Each job waits 350 ms, advances the frame and, when no overlay is loading, requests tiles
     * for the next moment that still needs them. It then schedules its successor, which replaces
     * playbackJob. Cancelling the stored job therefore ends the chain.
     */
    internal fun schedulePlaybackFrameSwitch() {
        playbackJob = scope.launch {
            delay(350L)
            onFrameSwitch()
            if (!hasLoadingOverlays()) {
                requestMissingOverlayTiles()
            }
            schedulePlaybackFrameSwitch()
        }
    }

    val isPlaying: Boolean
        get() = playing

    fun onStartTrackingTouch() {
        touchActive = true
    }

    /**
     * Ending a touch triggers an idle check right away instead of waiting for a timer tick.
     */
    fun onStopTrackingTouch() {
        touchActive = false
        scope.launch { performWhenIdle() }
    }

    fun onTileTouched(touchedTileParams: StatefulTileParams) {
        invalidateErrorTiles(touchedTileParams)
    }

    /**
     * Clamped to the map's maximum: at zoom 12 with maxZoom 12 the camera stays at 12.
     */
    fun zoomIn() {
        val zoomIn = (currentZoomLevel() + 1).coerceAtMost(myMap.maxZoom)
        DebugLog.debug(TAG, "zoomIn: zoom to $zoomIn")
        val cameraPosition = myMap.cameraPosition
        myMap.moveCamera(cameraPosition.target, zoomIn)
    }

    /**
     * Never goes below zoom 1.
     */
    fun zoomOut() {
        val zoomOut = (currentZoomLevel() - 1).coerceAtLeast(1)
        DebugLog.debug(TAG, "zoomOut: zoom to %d", zoomOut)
        val cameraPosition = myMap.cameraPosition
        myMap.moveCamera(cameraPosition.target, zoomOut)
    }

    /**
     * Pausing restarts idle handling and the 2000 ms quiet period.
     */
    fun onPauseClick() {
        DebugLog.debug(TAG, "onPauseClick")
        stopPlayback()
        ensureIdleTimer()
        lastInteractionTime = nowMillis()
    }

    /**
     * Throws if already playing. The idle timer is cancelled so no high-res loads start during
     * playback.
     */
    fun onPlayClick() {
        DebugLog.debug(TAG, "onPlayClick")
        if (playing) throw IllegalStateException("Already playing")
        if (playing) return
        sendAnalyticsEvent("play")
        playing = true
        cancelIdleTimer()
        playSignal.dispatch()
        startPlayback()
    }

    fun stop() {
        stopPlayback()
    }

    /**
     * The scope is cancelled first so queued callbacks do not run, and listeners are detached
     * before the repository is cancelled. removeOverlays has already emptied the wrapper map by
     * the time removeOverlayData runs, so its hideOverlay only logs. disposed is set last.
     */
    fun dispose() {
        zoomListener = null
        scope.cancel()
        cancelIdleTimer()
        playSignal.removeAll()
        stopSignal.removeAll()
        frameSignal.removeAll()
        stopPlayback()
        tileManager.listener = null
        tileManager.cancel()
        removeOverlays()
        removeOverlayData()
        tileProvider.removeEntries(TileDataFilter())
        tileProvider.release()
        myMap.dispose()
        statusEvent.dispose()
        refreshEvent.removeAll()
        capabilitiesSignal.removeAll()
        tileStates.clear()
        debugOverlayLayer?.dispose()
        disposed = true
    }

    /**
     * Resets the current moment to defaultMoment and empties the wrapper map and moment list.
     */
    private fun removeOverlayData() {
        DebugLog.info(TAG, "removeOverlayData")
        hideOverlay(currentMoment)
        setCurrentMoment(defaultMoment)
        overlays().clear()
        timeMoments.clear()
    }

    fun setTileBytes(bytes: ByteArray) {
        tileManager.setTileBytes(bytes)
    }

    fun setLoadingTileBytes(bytes: ByteArray) {
        tileManager.setLoadingTileBytes(bytes)
    }

    /**
     * The listener receives the new integer zoom each time onCameraChange sees it change.
     */
    fun setZoomListener(listener: ((Int) -> Unit)?) {
        zoomListener = listener
    }

    private fun visibleRegion(): VisibleRegion2 = myMap.visibleRegion

    private fun currentZoomLevel(): Int = TileMath.toInt(myMap.cameraPosition.zoom)

    /**
     * A camera zoom that rounds to 0 yields no tiles. Otherwise the range covers x from end.x up
     * to start.x and y from start.y up to end.y, all at the current zoom. Example: start (5,3) and
     * end (4,4) give x 4..5 and y 3..4, so four tiles.
     */
    private fun visibleTileParams(): List<TileRegion> {
        if (myMap.cameraPosition.zoom.roundToInt() == 0) {
            return emptyList()
        }
        val range = TileMath.tileRange(visibleRegion().bounds, currentZoomLevel())
        val start = range.start
        val end = range.end
        val list = ArrayList<TileRegion>()
        for (x in end.x..start.x) {
            for (y in start.y..end.y) {
                list.add(TileRegion(x, y, currentZoomLevel()))
            }
        }
        // A single visible tile is treated the same as none
        if (list.isNotEmpty() && list.size != 1) {
            return list
        }
        return emptyList()
    }

    /**
     * Throws if the moment has no wrapper. Tiles with no data, or data neither loaded nor failed,
     * are marked loading first, so the registry shows LOADING before the repository reports back.
     * At the repository's high-res zoom they are flagged highRes. Tiles already loaded or failed
     * are skipped.
     */
    private fun requestTimeMomentTiles(timeMoment: TimeMoment, tileParams: List<TileRegion>) {
        DebugLog.debug(
            TAG,
            "requestTimeMomentTiles: $timeMoment"
        )
        DebugLog.info(
            TAG,
            "requestTimeMomentTiles: visibleTiles=${tileParams.size}"
        )
        DebugLog.info(
            TAG,
            "requestTimeMomentTiles: requesting tile load $timeMoment"
        )
        overlays()[momentKey(timeMoment)]
            ?: throw IllegalStateException("Required value was null.")
        val result = ArrayList<TileParams>(tileParams.size)

        for (tileParam in tileParams) {
            val tile = TileParams(tileParam, timeMoment, timeMoment.api)
            val tileData = tileManager.getTileData(tile)
            if (tileData == null || !tileData.isLoaded() && !tileData.isFailed()) {
                if (currentZoomLevel() == tileManager.getHighResZoom()) {
                    tile.highRes = true
                }
                result.add(tile)
                markTileLoading(tile)
            } else {
                DebugLog.debug(
                    TAG,
                    "requestTimeMomentTiles: skipping $tile"
                )
            }
        }

        val listener = object : TileListener {
            override fun onLoadStart(params: TileParams) {
                if (disposed) {
                    return
                }
                markTileLoading(params)
            }

            override fun onLoaded(tileData: TileData) {
                if (disposed) {
                    return
                }
                doOnTileDataLoaded(tileData)
            }
        }
        DebugLog.debug(
            TAG,
            "requestTimeMomentTiles: tiles to load ${result.size}"
        )
        for (i in result.indices) {
            val tile: TileParams = result[i]
            tileManager.loadTile(tile, listener)
        }
    }

    /**
     * All tiles come from collectHighResTileParams and share the current moment, so the first
     * tile's wrapper stands for all of them. The list must not be empty. Throws if that wrapper is
     * already loading; performWhenIdle returns before this while the current wrapper loads.
     */
    private fun requestHighResTiles(tiles: List<TileParams>) {
        DebugLog.debug(TAG, "requestHighResTiles: ${tiles.size}")
        val firstTile = tiles[0]
        val overlayKey = momentKey(firstTile.moment)
        val overlay = overlays()[overlayKey]
            ?: throw IllegalStateException("Required value was null.")

        if (!overlay.isLoading()) {
            for (tile in tiles) {
                markTileLoading(tile)
            }
            val listener = object : TileListener {
                override fun onLoadStart(params: TileParams) {
                    if (disposed) {
                        return
                    }
                    markTileLoading(params)
                }

                override fun onLoaded(tileData: TileData) {
                    if (disposed) {
                        return
                    }
                    doOnTileDataLoaded(tileData)
                }
            }
            for (tile in tiles) {
                tileManager.loadTile(tile, listener)
            }
        } else {
            throw IllegalStateException("Overlay is already loading")
        }
    }

    /**
     * During playback this asks for the moment findLoadedMoment names, the current one first if it
     * is not ready yet.
     */
    internal fun requestMissingOverlayTiles() {
        val moment = findLoadedMoment()
        if (moment != null) {
            DebugLog.debug(TAG, "requestMissingOverlayTiles: $moment")
            requestTimeMomentTiles(moment, visibleTileParams())
        }
    }

    /**
     * Playback stops even when the requested moment is already current; otherwise the overlays are
     * swapped and idle handling restarts.
     */
    fun switchTimeMomentAndOverlay(timeMoment: TimeMoment) {
        DebugLog.debug(TAG, "switchTimeMomentAndOverlay: moment=$timeMoment, currentMoment=$currentMoment")
        stopPlayback()
        if (timeMoment == currentMoment) {
            return
        }

        hideOverlay(currentMoment)
        setCurrentMoment(timeMoment)
        showOverlay(timeMoment)
        lastInteractionTime = nowMillis()
        ensureIdleTimer()
    }

    fun resetCurrentOverlay() {
        val moment = currentMoment
        if (moment != null) {
            resetTileOverlay(moment)
        }
    }

    /**
     * Invoked from the loaded listener that addOverlayWrapper attaches to the live moment's
     * wrapper.
     */
    internal fun onOverlaysShownSignal() {
    }

    /**
     * Stop is signalled and the job cancelled only while playing; the flag is cleared in every
     * case.
     */
    private fun stopPlayback() {
        if (playing) {
            DebugLog.debug(TAG, "stop")
            stopSignal.dispatch(null)
            cancelPlaybackTimer()
        }

        playing = false
    }

    /**
     * Only acts while playing. It hides the current overlay, moves to the next ready frame and
     * shows it, then reports the new index.
     */
    internal fun onFrameSwitch() {
        if (!playing) {
            DebugLog.info(
                TAG,
                "switchAnimationFrame: run: playback stopped"
            )
            return
        }

        val currentIndex = timeMoments.indexOf(currentMoment)
        val indexToShow = findNextLoadedFrame()
        if (indexToShow == currentIndex) {
            DebugLog.info(
                TAG,
                "switchAnimationFrame: run: no frames loaded yet. Skipping ..."
            )
            return
        }

        DebugLog.info(
            TAG,
            "switchAnimationFrame: switching: currentIndex=%d, indexToShow=%d",
            currentIndex,
            indexToShow
        )
        hideCurrentOverlay()
        setCurrentMoment(timeMoments[indexToShow])
        showCurrentMoment()
        frameSignal.dispatch(indexToShow)
    }

    /**
     * The event origin is the id of the radar kind in use.
     */
    private fun sendAnalyticsEvent(action: String) {
        val origin = radarKind.id
        val params = mapOf("action" to action)

        Analytics.logEvent(origin, params)
    }

    /**
     * Clears the moment list first. validateCapabilities sets the live moment as current and
     * default, and applyCapabilityLayers rebuilds moments and wrappers. Only on success is the
     * loading overlay hidden and the follow-up run.
     */
    internal fun applyCapabilities(caps: CapabilitiesData?) {
        timeMoments.clear()
        if (!validateCapabilities(caps)) {
            statusEvent.value = TriState.error()
            return
        }
        if (applyCapabilityLayers(caps)) {
            loadingOverlay?.run {
                isVisible = false
            }
            performAfterOverlaysAdded()
        }
    }

    /**
     * Applies the layer's zoom extent to the map and builds one wrapper per moment. It then shows
     * the current moment chosen by validateCapabilities; showOverlay finds it only if a built
     * moment has the same string key. Finally it registers the camera listener.
     */
    private fun applyCapabilityLayers(caps: CapabilitiesData?): Boolean {
        if (caps == null) {
            DebugLog.error(
                TAG,
                "onCapabilitiesLoaded: caps null"
            )
            statusEvent.value = TriState.error()
            return false
        }
        val radarLayer = selectRadarLayer()
        val imageData = caps.getImageData(radarLayer.id)
        val extent: Extent? = imageData?.extent
        val timesData = imageData?.times
        val availableTimes: List<String>? = timesData?.available
        if (imageData != null && extent != null && timesData != null && availableTimes != null) {
            if (timesData.getCurrent() == null) {
                DebugLog.error(
                    TAG,
                    "onCapabilitiesLoaded: current time null"
                )
                statusEvent.value = TriState.error()
                return false
            }
            val maxZoom: Int = extent.maxZoom
            val minZoom = extent.minZoom
            DebugLog.debug(
                TAG,
                "onCapabilitiesLoaded: setting maxZoom=$maxZoom, minZoom=$minZoom"
            )
            myMap.maxZoom = maxZoom
            myMap.minZoom = minZoom
            val moments: List<TimeMoment> = TimeMomentBuilder.build(radarLayer, caps) ?: ArrayList()
            var momentAdded = false

            // addOverlayWrapper returns true, so momentAdded ends false only when the builder
            // gives no moments; a null result becomes an empty list.
            for (timeMoment in moments) {
                momentAdded = addOverlayWrapper(timeMoment, false)
                if (!momentAdded) {
                    break
                }
            }

            if (!momentAdded) {
                statusEvent.value = TriState.error()
                return false
            }
            DebugLog.debug(
                TAG,
                "onCapabilitiesLoaded: timeMoments=${timeMoments.size}, time=${availableTimes.size}, current=${timesData.current}"
            )
            val current = checkNotNull(currentMoment)
            showOverlay(current)
            setOnCameraChangeListener()
            return moments.isNotEmpty()
        }
        DebugLog.error(
            TAG,
            "onCapabilitiesLoaded: no image data"
        )
        statusEvent.value = TriState.error()
        return false
    }

    /**
     * Checks the layer's image data and times and that the current index falls inside the
     * available list. Example: with 12 entries, index 11 passes and index 12 fails.
     * applyCapabilities sets the error status on any false result. On success the live moment is
     * parsed from that entry, marked as now, and becomes both default and current.
     */
    private fun validateCapabilities(caps: CapabilitiesData?): Boolean {
        if (caps == null) {
            DebugLog.error(
                TAG,
                "onCapabilitiesLoaded: caps null"
            )
            statusEvent.value = TriState.error()
            return false
        }
        val layer = selectRadarLayer()
        val imageData = caps.getImageData(layer.id)
        val timesData = imageData?.times
        if (imageData == null || timesData == null) {
            DebugLog.error(
                TAG,
                "onCapabilitiesLoaded: no image data for layer ${layer.id}"
            )
            statusEvent.value = TriState.error()
            return false
        }

        if (timesData.getCurrent() == null) {
            DebugLog.error(
                TAG,
                "onCapabilitiesLoaded: current time null"
            )
            statusEvent.value = TriState.error()
            return false
        }
        val available = timesData.available ?: return false
        val current = timesData.current
        if (current > available.lastIndex) {
            DebugLog.error(
                TAG,
                "onCapabilitiesLoaded: imageData date null for future positions"
            )
            return false
        } else {
            val liveDate = DateTimeUtil.parseDateLocal(available[current])
            val moment = TimeMoment(liveDate, layer)
            moment.isNow = true
            defaultMoment = moment
            setCurrentMoment(moment)
            return true
        }
    }

    private fun overlays(): MutableMap<String, TileOverlayWrapper> = tileOverlays

    /**
     * Appends the moment and re-sorts, so frame indices follow the comparator rather than
     * insertion order. The wrapper starts loaded if the moment's visible tiles are already ready,
     * and it replaces any wrapper under the same key. A map overlay is created only when visible
     * is set, and only the live moment's wrapper gets a loaded listener.
     */
    private fun addOverlayWrapper(
        timeMoment: TimeMoment,
        visible: Boolean
    ): Boolean {
        DebugLog.debug(
            TAG,
            "addOverlayWrapper: time=${timeMoment.label}, visible=${visible}"
        )
        timeMoments.add(timeMoment)
        val sortedMoments = timeMoments
        if (sortedMoments.size > 1) {
            sortedMoments.sortWith(ByValueComparator())
        }

        val loaded = isMomentReady(timeMoment)
        val tileOverlay = TileOverlayWrapper(timeMoment.toString(), loaded)
        if (visible) {
            createTileOverlay(timeMoment, tileOverlay)
        }

        overlays()[momentKey(timeMoment)] = tileOverlay
        if (timeMoment.isNow) {
            tileOverlay.loaded.add { isset ->
                if (isset == true) {
                    onOverlaysShownSignal()
                }
            }
        }
        return true
    }

}
