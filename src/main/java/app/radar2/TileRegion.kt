package app.radar2

/**
 * A tile's place and zoom, as the overlay controller names it.
 */
typealias TileRegion = TileCoordinate
