/*
 * Mutable holder for four public int edges, with no checks between them.
 */
package app.util4;

public final class Bounds {
    public int top, right, bottom, left;
}
