/*
 * Mutable layout box with a position and size, plus size limits whose minimums start as NaN and
 * whose maximums start as positive infinity.
 */
package app.graphics;

public final class Frame {

    public float minWidth = Float.NaN;
    public float minHeight = Float.NaN;
    public float maxWidth = Float.POSITIVE_INFINITY;
    public float maxHeight = Float.POSITIVE_INFINITY;

    public float x;
    public float y;
    public float width;
    public float height;
}
