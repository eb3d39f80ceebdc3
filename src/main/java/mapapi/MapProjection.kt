package mapapi

import app.geo.GeoPoint

/**
 * Turns places into points on the map's screen and back.
 */
interface MapProjection {
    fun fromScreenLocation(screenLocation: ScreenPoint): GeoPoint

    fun toScreenLocation(latLng: GeoPoint): ScreenPoint
}
