package app.radar2

/**
 * The tile source of a moment's overlay, as the overlay controller names it.
 */
typealias TileOverlayRenderer = RadarTileProvider
