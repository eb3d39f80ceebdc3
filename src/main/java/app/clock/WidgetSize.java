/*
 * Pairs a widget width and height and compares them by value. There are no setters, so a size does
 * not change after construction.
 */
package app.clock;

/**
 * Widget width and height.
 */
final class WidgetSize {

    private int width;
    private int height;

    public WidgetSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * Two sizes are equal only when both width and height match, which agrees with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WidgetSize)) {
            return false;
        }
        WidgetSize other = (WidgetSize) o;
        if (this.width != other.width) {
            return false;
        }
        if (this.height != other.height) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Width 2 and height 3 give 65. Distinct sizes can collide, as (0,31) and (1,0) both give
        // 31.
        return this.width * 31 + this.height;
    }

    @Override
    public String toString() {
        return "WidgetView(width=" + this.width + ", height=" + this.height + ")";
    }
}
