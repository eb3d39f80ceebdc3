package app.map.tile;

/**
 * A layer of tiles shown over a map.
 */
public interface TileOverlay2 {
    void clearTileCache();

    boolean isVisible();

    void setVisible(boolean visible);

    void remove();
}
