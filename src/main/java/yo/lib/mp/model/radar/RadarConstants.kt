package yo.lib.mp.model.radar

/**
 * Sizes shared by the radar screen.
 */
object RadarConstants {
    /**
     * How far (px) a tile's button keeps inside the tile's edges.
     */
    const val TILE_BUTTON_OFFSET = 8f
}
