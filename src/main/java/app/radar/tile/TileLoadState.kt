package app.radar.tile

/**
 * Where a radar tile's data stands.
 */
enum class TileLoadState {
    STATE_DEFAULT, STATE_LOADING, STATE_LOADED, STATE_ERROR
}
