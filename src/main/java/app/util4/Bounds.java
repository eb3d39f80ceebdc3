package app.util4;

/**
 * Mutable version of bounds.
 */
public final class Bounds {
    /**
     * Plain public fields with no invariant between them are enforced.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
}
