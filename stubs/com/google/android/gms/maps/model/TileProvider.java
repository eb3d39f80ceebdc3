package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (not served by any registry here):  gives the tiles of an overlay.
 */
public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
