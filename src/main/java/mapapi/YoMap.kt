package mapapi

import app.geo.GeoPoint
import app.map.tile.TileOverlay2
import app.map.tile.TileOverlayOptions2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

/**
 * A map view as the radar uses it, whatever map service draws it: the camera, zoom limits, tile
 * overlays, markers and clicks. Everything but the setup needs onMapReady to have fired.
 */
interface YoMap {
    val applyTransparencyToTiles: Boolean
    val isInvisibleOverlayTileLoadAllowed: Boolean
    val onMapReady: EventSignal<Boolean>
    val supportsSettingMinMaxZoom: Boolean
    val uISettings: MapUiSettings

    fun isMapServiceAvailable(): Boolean
    fun showErrorDialog()

    /**
     * Creates the map in the container of the given id and loads it; onMapReady follows.
     */
    fun createMapAndLoadAsync(fragmentId: Int)
    fun loadStyle(rawResId: Int)
    fun onStart()
    fun onStop()
    fun dispose()

    fun getCameraPosition(): CameraPosition2
    fun getVisibleRegion(): VisibleRegion2
    fun getMapProjection(): MapProjection
    fun getMaxZoom(): Int
    fun getMinZoom(): Int
    fun setMaxZoom(maxZoom: Int)
    fun setMinZoom(minZoom: Int)

    /**
     * A negative zoom keeps the zoom.
     */
    fun moveCamera(target: GeoPoint, zoom: Float, animate: Boolean)
    fun moveCamera(target: GeoPoint, zoom: Int)

    fun addTileOverlay(tileOverlayOptions: TileOverlayOptions2): TileOverlay2
    fun addMarkerFromBitmap(markerOptions: MarkerOptions2): MapMarker
    fun addMarkerFromResource(markerOptions: MarkerOptions2): MapMarker

    fun setOnCameraChangeListener(listener: EventListener<CameraPosition2>?)
    fun setOnMapClickListener(listener: ((GeoPoint) -> Unit)?)
    fun setOnMarkerClickListener(listener: ((MapMarker) -> Boolean)?)
}
