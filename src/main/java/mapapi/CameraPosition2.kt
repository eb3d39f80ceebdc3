package mapapi

import app.geo.GeoPoint

/**
 * Where a map looks: the point at its centre and the zoom.
 */
data class CameraPosition2(val target: GeoPoint, val zoom: Float)
