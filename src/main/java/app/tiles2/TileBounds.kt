/*
 * Converts a map tile's x, y and zoom into its on-screen rectangle, inset on every side. The
 * tile's geographic bounds are projected corner by corner, north-west to top-left and south-east
 * to bottom-right, and then each edge is moved inward by a fixed offset.
 */
package app.tiles2

import android.graphics.RectF
import app.geo.GeoPoint
import mapapi.MapProjection
import app.radar2.TileCoordinate
import app.tiles.TileMath
import yo.lib.mp.model.radar.RadarConstants

object TileBounds {
    fun tileRect(mapProjection: MapProjection, tileParams: TileCoordinate): RectF {
        val bounds = TileMath.tileBounds(tileParams.x, tileParams.y, tileParams.zoom)
        val topLeft = mapProjection.toScreenLocation(GeoPoint(bounds.getNorth(), bounds.getWest()))
        val bottomRight = mapProjection.toScreenLocation(GeoPoint(bounds.getSouth(), bounds.getEast()))
        // For example, projected corners (0,0) and (256,256) with an offset of 8 give RectF(8, 8,
        // 248, 248).
        val offset = RadarConstants.TILE_BUTTON_OFFSET
        return RectF(
            topLeft.x + offset,
            topLeft.y + offset,
            bottomRight.x - offset,
            bottomRight.y - offset
        )
    }
}
