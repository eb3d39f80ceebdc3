/*
 * Lists a tile's load states; isLoaded is true for either resolution, isError only for ERROR.
 */
package app.radar2;

public enum TileState {
    DEFAULT, LOADING, ERROR, LOADED_LOW_RES, LOADED_HIGH_RES;

    public final boolean isError() {
        return this == ERROR;
    }

    public final boolean isLoaded() {
        return this == LOADED_LOW_RES || this == LOADED_HIGH_RES;
    }
}
