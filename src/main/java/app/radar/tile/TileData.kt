package app.radar.tile

import app.core2.nowMillis
import app.radar2.TileParams

/**
 * A radar tile's image (PNG bytes) for its params, with its load state and times.
 */
class TileData(val params: TileParams, var data: ByteArray) {
    var state = TileLoadState.STATE_DEFAULT

    /**
     * When the data arrived; 0 while it has not.
     */
    var loadedAt = 0L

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
