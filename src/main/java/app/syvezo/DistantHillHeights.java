package app.syvezo;

/**
 * Parallax distances of the distant hills, nearest hill first.
 */
public final class DistantHillHeights {
    /**
     * The array itself is returned, so a caller that writes to it changes it for every caller.
     */
    private static final float[] heights = new float[]{3000, 9000, 15000, 20000};

    public static float[] getHeights() {
        return heights;
    }
}
