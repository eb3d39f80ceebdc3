package mapapi

import app.geo.GeoPoint

/**
 * The part of the earth a map shows: the box around it and its four corners.
 */
data class VisibleRegion2(
    val latLngBounds: LatLngBounds2,
    val farRight: GeoPoint,
    val nearRight: GeoPoint,
    val nearLeft: GeoPoint,
    val farLeft: GeoPoint
) {
    val bounds: LatLngBounds2
        get() = latLngBounds
}
