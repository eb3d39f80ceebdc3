/*
 * Adapts the Google Maps SDK to the YoMap interface, converting between the app's GeoPoint-based
 * types and the SDK's LatLng-based ones through the companion helpers. Setup runs as
 * createMapAndLoadAsync, then renderer initialization, then doCreateMapAndLoadAsync, which places
 * a SupportMapFragment into the container and asks it for a GoogleMap asynchronously. When the map
 * arrives it is stored in the lateinit map field, click forwarding is wired, initialized is set
 * and onMapReady fires. Nearly every other member reads map, so callers must wait for onMapReady;
 * earlier calls throw UninitializedPropertyAccessException.
 */
package yo.host.map

import android.app.Activity
import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlayOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import app.core2.getWorkerThread
import app.core2.logDebug
import app.core2.writeLog
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import mapapi.CameraPosition2
import app.geo.GeoPoint
import mapapi.LatLngBounds2
import mapapi.MapMarker
import mapapi.MapProjection
import mapapi.MapUiSettings
import mapapi.MarkerOptions2
import mapapi.ScreenPoint
import mapapi.VisibleRegion2
import mapapi.YoMap
import app.map.tile.TileOverlay2
import app.map.tile.TileOverlayOptions2

/**
 * When fragmentManager is null, the activity's supportFragmentManager is used instead; either way
 * the activity must be an AppCompatActivity, because createMapFragment casts it.
 */
class YoGoogleMap(private val activity: Activity, private val fragmentManager: FragmentManager? = null) : YoMap {

    companion object {

        /**
         * Request code passed to showErrorDialogFragment, so the activity can recognise the error
         * dialog's result.
         */
        const val GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11

        /**
         * Keeps the SDK's southwest-then-northeast corner order when building LatLngBounds2.
         */
        fun convertToYoLatLngBounds(bounds: LatLngBounds): LatLngBounds2 {
            return LatLngBounds2(
                convertToYoLatLng(bounds.southwest),
                convertToYoLatLng(bounds.northeast)
            )
        }

        fun convertToGoogleLatLng(point: GeoPoint): LatLng {
            return LatLng(point.latitude, point.longitude)
        }

        fun convertToYoLatLng(point: LatLng): GeoPoint {
            return GeoPoint(point.latitude, point.longitude)
        }

    }

    /**
     * Assigned only inside the getMapAsync callback in loadMapAsync.
     */
    internal lateinit var map: GoogleMap
    /**
     * Lets the deferred tile provider in addTileOverlay run getTile on the main dispatcher while
     * the SDK's calling thread waits.
     */
    internal val mainThreadScope = CoroutineScope(Dispatchers.Main)
    override val applyTransparencyToTiles = false
    override val isInvisibleOverlayTileLoadAllowed = false
    override val onMapReady = EventSignal<Boolean>()

    private lateinit var mapFragment: SupportMapFragment
    /**
     * Set to true alongside map, so dispose can tell whether map may be touched.
     */
    private var initialized = false

    override val supportsSettingMinMaxZoom = true


    override val uISettings: MapUiSettings by lazy {
        YoGoogleMapUiSettings(this)
    }

    private var mapRendererInitialized = false
    private var mapRenderer: MapsInitializer.Renderer? = null

    /**
     * The icon must be a non-null Bitmap: null fails checkNotNull with IllegalStateException, and
     * any other type fails the cast. The title is set only when present, and alpha is fixed at
     * 0.9.
     */
    override fun addMarkerFromBitmap(markerOptions: MarkerOptions2): MapMarker {
        val googleMapMarkerOptions = com.google.android.gms.maps.model.MarkerOptions()
        markerOptions.title?.let {
            googleMapMarkerOptions.title(it)
        }
        googleMapMarkerOptions.alpha(0.9f)
        googleMapMarkerOptions.position(convertToGoogleLatLng(markerOptions.position))
        val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(checkNotNull(markerOptions.icon) as Bitmap)
        googleMapMarkerOptions.icon(bitmapDescriptor)

        // addMarker is declared nullable by the SDK, so a null result becomes an
        // IllegalStateException here rather than a later NPE.
        val googleMapMarker = checkNotNull(map.addMarker(googleMapMarkerOptions))
        return googleMapMarker.toIMarker()
    }

    /**
     * Unlike the bitmap variant, no title is applied even if markerOptions has one.
     */
    override fun addMarkerFromResource(markerOptions: MarkerOptions2): MapMarker {
        val googleMapMarkerOptions = com.google.android.gms.maps.model.MarkerOptions()
        googleMapMarkerOptions.alpha(0.9f)
        googleMapMarkerOptions.position(convertToGoogleLatLng(markerOptions.position))
        val bitmapDescriptor = BitmapDescriptorFactory.fromResource(markerOptions.iconResId)
        googleMapMarkerOptions.icon(bitmapDescriptor)

        val googleMapMarker = checkNotNull(map.addMarker(googleMapMarkerOptions))
        return googleMapMarker.toIMarker()
    }

    /**
     * Both branches return a 256 by 256 Tile wrapping the bytes from the app's tile provider,
     * which the SDK calls for each tile coordinate x, y at zoom z.
     */
    override fun addTileOverlay(tileOverlayOptions: TileOverlayOptions2): TileOverlay2 {
        logDebug("YoRadar::YoGoogleMap", "addTileOverlay: $tileOverlayOptions")
        val options = TileOverlayOptions()
        options.visible(tileOverlayOptions.visible)
        options.transparency(tileOverlayOptions.transparency)
        if (tileOverlayOptions.isDeferred) {
            // Deferred mode blocks the SDK's calling thread with runBlocking while getTile runs on
            // the main thread, then hands back the awaited Tile.
            options.tileProvider { x, y, z ->
                runBlocking {
                    val deferredTile = mainThreadScope.async {
                        Tile(256, 256, tileOverlayOptions.tileProvider.getTile(x, y, z))
                    }
                    deferredTile.await()
                }
            }
        } else {
            options.tileProvider { x, y, z ->
                check(!getWorkerThread().isCurrentThread())
                Tile(256, 256, tileOverlayOptions.tileProvider.getTile(x, y, z))
            }
        }
        val tileOverlay = checkNotNull(map.addTileOverlay(options))
        // Thin wrapper whose methods delegate directly to the SDK overlay just added.
        return object : TileOverlay2 {

            override fun clearTileCache() {
                tileOverlay.clearTileCache()
            }

            override fun isVisible(): Boolean {
                return tileOverlay.isVisible
            }

            override fun remove() {
                tileOverlay.remove()
            }

            override fun setVisible(visible: Boolean) {
                tileOverlay.isVisible = visible
            }

        }
    }

    /**
     * The renderer request is asynchronous; the callback receives the renderer the SDK actually
     * selected, which is stored in mapRenderer before the fragment is created.
     */
    override fun createMapAndLoadAsync(fragmentId: Int) {
        if (!mapRendererInitialized) {
            // Always asks for the legacy renderer
            val requiredRenderer = MapsInitializer.Renderer.LEGACY
            MapsInitializer.initialize(activity, requiredRenderer) {
                writeLog("YoRadar::YoGoogleMap", "handleMapRendererInitialized: $it")
                mapRenderer = it
                doCreateMapAndLoadAsync(fragmentId)
            }
        } else {
            doCreateMapAndLoadAsync(fragmentId)
        }
    }

    /**
     * Before the map has loaded this does nothing. Afterwards it stops camera callbacks and clears
     * all markers, overlays and shapes; the click listeners stay attached.
     */
    override fun dispose() {
        if (initialized) {
            map.setOnCameraMoveListener(null)
            map.clear()
        }
    }

    /**
     * Only target and zoom are carried over; bearing and tilt are dropped.
     */
    override fun getCameraPosition(): CameraPosition2 {
        val cameraPosition = map.cameraPosition
        return CameraPosition2(target = convertToYoLatLng(cameraPosition.target), zoom = cameraPosition.zoom)
    }

    /**
     * Reads the projection at call time, so the result matches the camera at that moment.
     */
    override fun getVisibleRegion(): VisibleRegion2 {
        val projection = map.projection
        val googleVisibleRegion = projection.visibleRegion
        return VisibleRegion2(
            latLngBounds = convertToYoLatLngBounds(googleVisibleRegion.latLngBounds),
            farRight = convertToYoLatLng(googleVisibleRegion.farRight),
            nearRight = convertToYoLatLng(googleVisibleRegion.nearRight),
            nearLeft = convertToYoLatLng(googleVisibleRegion.nearLeft),
            farLeft = convertToYoLatLng(googleVisibleRegion.farLeft)
        )
    }

    /**
     * Any status other than SUCCESS, including ones the user could resolve, yields false.
     */
    override fun isMapServiceAvailable(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val googlePlayServicesState = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        return googlePlayServicesState == ConnectionResult.SUCCESS

    }

    /**
     * Replaces the current style with the JSON from the raw resource.
     */
    override fun loadStyle(rawResId: Int) {
        val styleOptions = MapStyleOptions.loadRawResourceStyle(activity, rawResId)
        map.setMapStyle(styleOptions)
    }

    /**
     * The new position is built from scratch, so bearing and tilt take the builder's defaults
     * instead of the current values.
     */
    override fun moveCamera(target: GeoPoint, zoom: Float, animate: Boolean) {
        val builder = CameraPosition.Builder().target(convertToGoogleLatLng(target))
        // A negative zoom keeps the current camera zoom, so only the target is moved.
        builder.zoom(if (zoom >= 0) zoom else map.cameraPosition.zoom)
        val cameraPosition = builder.build()
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
        if (animate) {
            map.animateCamera(cameraUpdate)
        } else {
            map.moveCamera(cameraUpdate)
        }
    }

    /**
     * The Int is widened to Float for the SDK; getMaxZoom reads the effective level back.
     */
    override fun setMaxZoom(maxZoom: Int) {
        writeLog("YoRadar::YoGoogleMap", "maxZoom: $maxZoom")
        map.setMaxZoomPreference(maxZoom.toFloat())
    }

    override fun setMinZoom(minZoom: Int) {
        writeLog("YoRadar::YoGoogleMap", "minZoom: $minZoom")
        map.setMinZoomPreference(minZoom.toFloat())
    }

    /**
     * Each camera movement triggers a fresh getCameraPosition, so the listener sees the position
     * at that frame; null removes the callback.
     */
    override fun setOnCameraChangeListener(listener: EventListener<CameraPosition2>?) {
        if (listener != null) {
            map.setOnCameraMoveListener {
                listener.onEvent(getCameraPosition())
            }
        } else {
            map.setOnCameraMoveListener(null)
        }
    }

    /**
     * Availability is re-queried here, so the dialog reflects the status at the moment of the
     * call.
     */
    override fun showErrorDialog() {
        val googlePlayServicesStage = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        GoogleApiAvailability.getInstance().showErrorDialogFragment(
            activity,
            googlePlayServicesStage,
            GOOGLE_API_ERROR_DIALOG_REQUEST_CODE
        )
    }

    /**
     * Unlike the Float overload, this always jumps without animation. A negative zoom still keeps
     * the current zoom; for example, -1 with a current zoom of 12.5 stays at 12.5.
     */
    override fun moveCamera(target: GeoPoint, zoom: Int) {
        val builder = CameraPosition.Builder().target(convertToGoogleLatLng(target))
        builder.zoom(if (zoom >= 0) zoom.toFloat() else map.cameraPosition.zoom)
        val cameraPosition = builder.build()
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
        map.moveCamera(cameraUpdate)
    }

    /**
     * replace drops any fragment already in the container. commit is asynchronous, but mapFragment
     * is stored at once so loadMapAsync can use it.
     */
    private fun createMapFragment(fragmentId: Int) {
        val activity = activity as AppCompatActivity
        val mapFragment = SupportMapFragment()
        (fragmentManager ?: activity.supportFragmentManager).beginTransaction().replace(fragmentId, mapFragment).commit()
        this.mapFragment = mapFragment
    }

    /**
     * The order matters: loadMapAsync reads mapFragment, which only createMapFragment assigns.
     */
    private fun doCreateMapAndLoadAsync(fragmentId: Int) {
        createMapFragment(fragmentId)
        loadMapAsync()
    }

    /**
     * Public, yet it is safe to call only after createMapFragment, since mapFragment is lateinit.
     * The callback runs when the SDK's map is ready.
     */
    fun loadMapAsync() {
        mapFragment.getMapAsync { googleMap ->
            map = googleMap
            googleMap.setOnMapClickListener {
                onMapClickListener?.invoke(convertToYoLatLng(it))
            }
            googleMap.setOnMarkerClickListener {
                // With no listener set, false is returned, so the SDK's default marker-click
                // behaviour still runs.
                onMarkerClickListener?.invoke(it.toIMarker()) ?: false
            }
            initialized = true
            onMapReady.dispatch(true)
        }
    }

    /**
     * Read on every click, so replacing it through setOnMapClickListener takes effect without
     * re-registering with the SDK.
     */
    var onMapClickListener: ((GeoPoint) -> Unit)? = null
        private set

    override fun setOnMapClickListener(listener: ((GeoPoint) -> Unit)?) {
        onMapClickListener = listener
    }

    /**
     * Each call returns a new object, and every conversion reads map.projection afresh, so results
     * follow the current camera.
     */
    override fun getMapProjection() = object : MapProjection {

        override fun fromScreenLocation(screenLocation: ScreenPoint): GeoPoint {
            val googleLatLng = map.projection.fromScreenLocation(screenLocation.toPoint())
            return convertToYoLatLng(googleLatLng)
        }

        override fun toScreenLocation(latLng: GeoPoint): ScreenPoint {
            val point = map.projection.toScreenLocation(convertToGoogleLatLng(latLng))
            return point.toScreenPoint()
        }

    }

    /**
     * toInt truncates: a level of 20.7 is reported as 20. The same applies to getMinZoom.
     */
    override fun getMaxZoom() = map.maxZoomLevel.toInt()

    override fun getMinZoom() = map.minZoomLevel.toInt()

    /**
     * Read on every marker click; returning true tells the SDK the click was handled.
     */
    var onMarkerClickListener: ((MapMarker) -> Boolean)? = null
        private set

    override fun setOnMarkerClickListener(listener: ((MapMarker) -> Boolean)?) {
        onMarkerClickListener = listener
    }

    /**
     * Both lifecycle hooks are empty; the map fragment follows its own lifecycle.
     */
    override fun onStart() {

    }

    override fun onStop() {

    }


}
