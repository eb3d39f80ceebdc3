/*
 * Maps tile coordinates between zoom levels of a power-of-two grid. scaleTile crops a lower-zoom
 * source tile to cover a higher-zoom target, getParentParams finds a tile's ancestor at a smaller
 * zoom, and split lists every descendant at a deeper zoom.
 */
package app.radar.tile

import app.tiles.TileImages
import app.radar2.TileParams

class TileZoomGenerator : TileGenerator {
    override fun scaleTile(targetParams: TileParams, sourceTile: TileData): TileData? {
        var sourceZoom = sourceTile.params.zoom
        var targetZoom = targetParams.zoom

        // Ensure zoom levels are valid.
        if (targetZoom < sourceZoom || targetZoom < 1) {
            throw IllegalStateException("Invalid target zoom level")
        }

        // Calculate scale and tile size.
        val scale = 1 shl (targetZoom - sourceZoom)
        val tileSize = 256 / scale

        // Target coordinates and the source tile containing them.
        val targetX = targetParams.x
        val targetY = targetParams.y
        val sourceX = targetParams.x / scale
        val sourceY = targetParams.y / scale

        // Crop the part of the source tile covering the target tile.
        val offsetX = targetX - sourceX * scale
        val offsetY = targetY - sourceY * scale
        val worldTileData = TileImages.cropTile(sourceTile.data, offsetX, offsetY, tileSize)

        // Return the scaled tile.
        return TileData(targetParams, worldTileData)
    }

    override fun getParentParams(params: TileParams, newZoom: Int): TileParams {
        // Zoom 6, x 13 mapped to zoom 4 gives scale 4 and x 3, by integer division.
        val scale = 1 shl (params.zoom - newZoom)
        val parentX = params.x / scale
        val parentY = params.y / scale
        return TileParams(parentX, parentY, newZoom, params.timeMoment, params.api)
    }

    companion object TileSplitter {

        /**
         * Splitting source zoom 4, x 3, y 5 down to zoom 5 yields four params, x 6..7 by y 10..11,
         * with y varying fastest; a source zoom above the target throws.
         */
        fun split(sourceParams: TileParams, targetZoom: Int): List<TileParams> {
            val sourceZoom = sourceParams.zoom

            // Validate zoom levels
            if (sourceZoom > targetZoom)
                throw Error("Not supported")
            if (sourceZoom == targetZoom)
                return listOf(TileParams(sourceParams))

            // Calculate the number of tiles along each dimension
            val subTiles = targetZoom - sourceZoom
            val numTiles = 1 shl subTiles

            // Generate result tiles
            val resultTiles = ArrayList<TileParams>(numTiles * numTiles)

            val startX = sourceParams.x * numTiles
            val endX = startX + numTiles

            val startY = sourceParams.y * numTiles
            val endY = startY + numTiles

            for (x in startX until endX) {
                for (y in startY until endY) {
                    resultTiles.add(
                        TileParams(x, y, targetZoom, sourceParams.timeMoment, sourceParams.api)
                    )
                }
            }

            return resultTiles
        }

    }
}
