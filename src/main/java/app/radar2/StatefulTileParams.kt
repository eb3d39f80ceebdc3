/*
 * Copies a TileParams' tile, time moment and layer into a subclass that also carries a load state;
 * the high-res flag is not copied, so it starts false.
 */
package app.radar2

import app.radar.tile.TileLoadState

/**
 * Tile params with additional data: load state
 */
class StatefulTileParams(
        tileParams: TileParams,
        val state: TileLoadState = TileLoadState.STATE_DEFAULT
) : TileParams(tileParams.tile, tileParams.timeMoment, tileParams.api) {

    override fun toString(): String {
        return "x=$x, y=$y, state=$state, period=${timeMoment.label}"
    }
}
