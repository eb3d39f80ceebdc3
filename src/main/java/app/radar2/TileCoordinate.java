/*
 * Holds a map tile's x, y and zoom, with value-based equals and hashCode so equal coordinates
 * match in hash-based collections.
 */
package app.radar2;

/**
 * Tile coordinate with its zoom level.
 *
 */
public final class TileCoordinate {
    private int x;
    private int y;
    private int zoom;

    public TileCoordinate(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TileCoordinate)) {
            return false;
        }

        TileCoordinate that = (TileCoordinate) o;
        return this.x == that.x && this.y == that.y && this.zoom == that.zoom;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getZoom() {
        return zoom;
    }

    @Override
    public int hashCode() {
        // Sums the three fields, so distinct tiles can share a hash: (1,2,3) and (3,2,1) both give
        // 6, and equals still tells them apart.
        return x + y + zoom;
    }

    @Override
    public String toString() {
        return "x=" + x + ", y=" + y + ", zoom=" + zoom;
    }
}
