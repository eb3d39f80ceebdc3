/*
 * Identifies a radar tile by coordinate, time moment and layer, with a mutable high-res flag.
 * Equality compares only tile and time moment, so the same tile on different layers or with
 * different high-res flags counts as equal. hashCode uses just the tile, which keeps equal objects
 * hashing alike.
 */
package app.radar2

/**
 * Tile coordinate with its time moment and radar layer
 */
open class TileParams(val tile: TileCoordinate, val timeMoment: TimeMoment, val api: RadarLayer) {

    val x: Int
        get() = tile.x
    val y: Int
        get() = tile.y
    val zoom: Int
        get() = tile.zoom

    /**
     * Unlike the primary constructor, this copy carries the high-res flag over.
     */
    constructor(params: TileParams) : this(params.x, params.y, params.zoom, params.timeMoment, params.api) {
        isHighRes = params.isHighRes
    }

    var isHighRes = false

    val moment: TimeMoment
        get() = timeMoment

    var highRes: Boolean
        @JvmName("highRes") get() = isHighRes
        @JvmName("highRes") set(value) {
            isHighRes = value
        }

    constructor(x: Int, y: Int, zoom: Int, currentTimeMoment: TimeMoment, api: RadarLayer) : this(TileCoordinate(x, y, zoom), currentTimeMoment, api)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is TileParams) {
            return tile == other.tile && timeMoment == other.timeMoment
        }
        return false
    }

    override fun hashCode(): Int {
        return tile.hashCode()
    }

    override fun toString(): String {
        return "$tile, period=${timeMoment.label}, highRes=$isHighRes, layerId=${api.index}"
    }
}
