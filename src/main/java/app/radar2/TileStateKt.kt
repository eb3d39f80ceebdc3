/*
 * Maps a TileData to a TileState: a loaded tile becomes high- or low-res by its params' flag;
 * otherwise error beats loading, then DEFAULT.
 */
package app.radar2

import app.radar.tile.TileData

fun TileData.toTileState(): TileState {
    return when {
        this.isLoaded() && this.params.isHighRes -> TileState.LOADED_HIGH_RES
        this.isLoaded() && !this.params.isHighRes -> TileState.LOADED_LOW_RES
        this.isError() -> TileState.ERROR
        this.isLoading() -> TileState.LOADING
        else -> TileState.DEFAULT
    }
}
