/*
 * Mutable result of TextSizeCalculator.layoutText: the top, left and bottom positions and the
 * chosen text size.
 */
package app.clock;

public final class TextBounds {
    public int top;
    public int left;
    public int bottom;
    public int textSize;

    @Override
    public String toString() {
        return "top=" + top + ", bottom=" + bottom + ", left=" + left + ", textSize=" + textSize;
    }
}
