package app.tiles

import app.geo.GeoPoint
import app.radar2.TileCoordinate
import mapapi.LatLngBounds2
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Map tiles in the Web Mercator scheme: at zoom z the world is 2^z by 2^z tiles, x growing
 * eastward from longitude -180, y southward from the north edge.
 */
object TileMath {
    /**
     * The whole zoom level of a map zoom.
     */
    fun toInt(zoom: Float): Int = floor(zoom).toInt()

    fun tileX(longitude: Double, zoom: Int): Int = clamp(floor((longitude + 180) / 360 * (1 shl zoom)).toInt(), zoom)

    fun tileY(latitude: Double, zoom: Int): Int {
        val rad = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
        return clamp(floor((1 - ln(tan(rad) + 1 / kotlin.math.cos(rad)) / PI) / 2 * (1 shl zoom)).toInt(), zoom)
    }

    private fun clamp(value: Int, zoom: Int): Int = value.coerceIn(0, (1 shl zoom) - 1)

    /**
     * The tile at the zoom that holds the point, or null when the point is outside the region.
     */
    fun findTileContaining(point: GeoPoint, region: LatLngBounds2, zoom: Int): TileCoordinate? {
        if (point.latitude < region.southwest.latitude || point.latitude > region.northeast.latitude) return null
        if (point.longitude < region.southwest.longitude || point.longitude > region.northeast.longitude) return null
        return TileCoordinate(tileX(point.longitude, zoom), tileY(point.latitude, zoom), zoom)
    }

    /**
     * The tiles at the zoom that cover the bounds, from the north-east tile (start) to the
     * south-west one (end).
     */
    fun tileRange(bounds: LatLngBounds2, zoom: Int): TileRange = TileRange(
        TileCoordinate(tileX(bounds.northeast.longitude, zoom), tileY(bounds.northeast.latitude, zoom), zoom),
        TileCoordinate(tileX(bounds.southwest.longitude, zoom), tileY(bounds.southwest.latitude, zoom), zoom)
    )

    /**
     * The latitudes and longitudes that a tile spans.
     */
    fun tileBounds(x: Int, y: Int, zoom: Int): TileGeoBounds {
        val n = (1 shl zoom).toDouble()
        fun latitude(row: Int) = Math.toDegrees(atan(sinh(PI * (1 - 2 * row / n))))
        return TileGeoBounds(latitude(y), latitude(y + 1), x / n * 360 - 180, (x + 1) / n * 360 - 180)
    }

    class TileRange(val start: TileCoordinate, val end: TileCoordinate)

    class TileGeoBounds(private val north: Double, private val south: Double, private val west: Double, private val east: Double) {
        fun getNorth(): Double = north
        fun getSouth(): Double = south
        fun getWest(): Double = west
        fun getEast(): Double = east
    }
}
