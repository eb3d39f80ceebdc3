package app.hills;

/**
 * Parallax distances of the hills, nearest hill first.
 */
public final class HillHeights {
    /**
     * The array itself is returned, so a caller that writes to it changes it for every caller.
     */
    private static final float[] heights = new float[]{2000, 2000, 2500, 4000, 4000, 6000, 6000, 10000};

    public static float[] getHeights() {
        return heights;
    }
}
