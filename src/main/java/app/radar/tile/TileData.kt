package app.radar.tile

import app.core2.nowMillis
import app.radar2.TileParams

/**
 * A radar tile's image (PNG bytes) for its params, with its load state and times. A tile made
 * with its data is loaded; placeholders (loading, error) are made with their state.
 */
class TileData(val params: TileParams, var data: ByteArray) {
    var state = TileLoadState.STATE_LOADED

    /**
     * When the data arrived.
     */
    var loadedAt = nowMillis()

    /**
     * When the tile was last served.
     */
    var accessedAt = nowMillis()

    constructor(params: TileParams, state: TileLoadState, data: ByteArray) : this(params, data) {
        this.state = state
    }

    val loadTime: Long
        get() = loadedAt

    val isEmpty: Boolean
        get() = data.isEmpty()

    fun isLoaded(): Boolean = state == TileLoadState.STATE_LOADED

    fun isLoading(): Boolean = state == TileLoadState.STATE_LOADING

    fun isError(): Boolean = state == TileLoadState.STATE_ERROR

    fun isFailed(): Boolean = isError()

    override fun toString(): String = "$params, state=$state, bytes=${data.size}"
}
