package mapapi

import app.geo.GeoPoint

/**
 * A marker to put on a map: its place, title and icon (a bitmap, or a drawable id).
 */
class MarkerOptions2(val position: GeoPoint) {
    var title: String? = null
    var icon: Any? = null
    var iconResId: Int = 0
}
