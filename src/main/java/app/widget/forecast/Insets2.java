/*
 * Mutable integer left, right and top insets with plain getters and setters; no bottom value is
 * kept.
 */
package app.widget.forecast;

public final class Insets2 {

    private int myLeft;
    private int myRight;
    private int myTop;

    public final int getLeft() {
        return myLeft;
    }

    public final int getRight() {
        return myRight;
    }

    public final int getTop() {
        return myTop;
    }

    public final void setLeft(int left) {
        myLeft = left;
    }

    public final void setRight(int right) {
        myRight = right;
    }

    public final void setTop(int top) {
        myTop = top;
    }
}
