package com.google.android.gms.maps.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Google Maps SDK (not served by any registry here): a tile overlay on a map.
 * Nothing is drawn; the map asks the overlay's provider for the tiles in view that the overlay
 * does not hold yet, as a map does.
 */
public final class TileOverlay {
    private final TileOverlayOptions options;
    private final Runnable onRemove;
    private final Runnable onChange;
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();
    private volatile boolean visible;

    public TileOverlay(TileOverlayOptions options, Runnable onRemove, Runnable onChange) {
        this.options = options;
        this.onRemove = onRemove;
        this.onChange = onChange;
        this.visible = options.isVisible();
    }

    /** Asks the provider for a tile unless the overlay holds it already; true when it was asked. */
    public boolean fetchTile(int x, int y, int zoom) {
        String key = x + "/" + y + "/" + zoom;
        if (tiles.containsKey(key)) return false;
        Tile tile = options.getTileProvider().getTile(x, y, zoom);
        if (tile != null) tiles.put(key, tile);
        return true;
    }

    public void clearTileCache() {
        tiles.clear();
        onChange.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }

    public void remove() {
        onRemove.run();
    }
}
