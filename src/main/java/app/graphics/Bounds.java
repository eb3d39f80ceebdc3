/*
 * Mutable rectangle held as four public float edges: left, top, right, bottom.
 */
package app.graphics;

public final class Bounds
{
    public float left;
    public float top;
    public float right;
    public float bottom;
}
