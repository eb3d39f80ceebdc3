package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (not served by any registry here):  a tile overlay on a map. Nothing is drawn; getTile asks the
 * overlay's provider for a tile as the map would.
 */
public final class TileOverlay {
    private final TileOverlayOptions options;
    private final Runnable onRemove;
    private boolean visible;

    public TileOverlay(TileOverlayOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
        this.visible = options.isVisible();
    }

    public Tile getTile(int x, int y, int zoom) {
        return options.getTileProvider().getTile(x, y, zoom);
    }

    public void clearTileCache() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        onRemove.run();
    }
}
