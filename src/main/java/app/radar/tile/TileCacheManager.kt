package app.radar.tile

import app.core2.nowMillis
import app.radar2.TileParams

/**
 * Looks after the radar tiles kept in memory (DefaultTileCache): tells their keys and drops the
 * ones that a filter does not keep and those loaded longer than the maximum age before the
 * manager's time.
 */
object TileCacheManager {
    private var maxAge = Long.MAX_VALUE

    /**
     * The time (ms) the ages are counted to.
     */
    var time: Long = 0L

    fun initialize() {
        time = nowMillis()
    }

    fun keyOf(params: TileParams): String = "${params.x}_${params.y}_${params.zoom}_${params.timeMoment.millis}"

    fun setMaxAge(ms: Long) {
        maxAge = ms
    }

    fun removeEntries(filter: TileCache.Filter) {
        DefaultTileCache.removeWhere { tile ->
            (tile.loadedAt != 0L && time - tile.loadedAt > maxAge) || !filter.accept(tile)
        }
    }

    /**
     * Ends the manager's use by a screen; the tiles stay for the next one.
     */
    fun release() {
        maxAge = Long.MAX_VALUE
    }
}
