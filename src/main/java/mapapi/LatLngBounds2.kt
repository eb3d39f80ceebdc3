package mapapi

import app.geo.GeoPoint

/**
 * A latitude-longitude box from its south-west to its north-east corner.
 */
data class LatLngBounds2(val southwest: GeoPoint, val northeast: GeoPoint)
