/*
 * Exposes the map's rotate-gesture and zoom-control switches through MapUiSettings. Each property
 * reads or writes yoGoogleMap.map.uiSettings on every access, so nothing is cached here.
 */
package yo.host.map

import mapapi.MapUiSettings

class YoGoogleMapUiSettings internal constructor(
    private val yoGoogleMap: YoGoogleMap
): MapUiSettings {
    override var rotateGesturesEnabled: Boolean
        get() {
            return yoGoogleMap.map.uiSettings.isRotateGesturesEnabled
        }
        set(value) {
            yoGoogleMap.map.uiSettings.isRotateGesturesEnabled = value
        }

    override var zoomControlsEnabled: Boolean
        get() {
            return yoGoogleMap.map.uiSettings.isZoomControlsEnabled
        }
        set(value) {
            yoGoogleMap.map.uiSettings.isZoomControlsEnabled = value
        }
}
