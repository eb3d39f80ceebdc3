/*
 * Enumerates radar sources, each carrying an index, two flags and a string key.
 */
package app.radar2;

public enum RadarKind {
    NWS_RADAR(0, false, false, "radar_nws"),
    FORECA(1, true, true, "radar_foreca");

    private final int index;
    private final boolean foreca;
    private final boolean animated;
    private final String key;

    RadarKind(int index, boolean foreca, boolean animated, String key) {
        this.index = index;
        this.foreca = foreca;
        this.animated = animated;
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }

    public final int getIndex() {
        return this.index;
    }

    /**
     * Returns the same key as getKey, so either getter yields the identifier.
     */
    public final String getId() {
        return this.key;
    }
}
