package rs.lib.mp.pixi;

/**
 * Axis-aligned rectangle of the display tree: origin (x, y) at the top-left, size width x height.
 * Written in Java so that Kotlin callers may use both rect.x and rect.getX().
 */
public class Rectangle {
    private float x;
    private float y;
    private float width;
    private float height;
    private int splitLeft;
    private int splitTop;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Pixel bounds, as atlas files give them. */
    public Rectangle(int x, int y, int width, int height) {
        this((float) x, (float) y, (float) width, (float) height);
    }

    /** Nine-slice insets of an atlas region: the fixed left and top margins. */
    public int getSplitLeft() {
        return splitLeft;
    }

    public void setSplitLeft(int value) {
        splitLeft = value;
    }

    public int getSplitTop() {
        return splitTop;
    }

    public void setSplitTop(int value) {
        splitTop = value;
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
    }

    public void setOffsetX(float value) {
        x = value;
    }

    public void setOffsetY(float value) {
        y = value;
    }

    // Short forms that some callers use for x, y, width and height
    public float i() {
        return getX();
    }

    public float j() {
        return getY();
    }

    public float h() {
        return getWidth();
    }

    public float f() {
        return getHeight();
    }

    public float getLeft() {
        return getX();
    }

    public float getTop() {
        return getY();
    }

    public float getRight() {
        return getX() + getWidth();
    }

    public float getBottom() {
        return getY() + getHeight();
    }

    public float getArea() {
        return getWidth() * getHeight();
    }

    public void set(float x, float y, float width, float height) {
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
    }

    public void set(Rectangle r) {
        set(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /** Left and top edges are inside, right and bottom edges are outside. */
    public boolean contains(float px, float py) {
        return px >= getX() && px < getX() + getWidth() && py >= getY() && py < getY() + getHeight();
    }

    public boolean isEqualTo(Rectangle r) {
        return r != null && r.getX() == getX() && r.getY() == getY() && r.getWidth() == getWidth()
            && r.getHeight() == getHeight();
    }

    public Rectangle copy() {
        return new Rectangle(getX(), getY(), getWidth(), getHeight());
    }

    @Override
    public String toString() {
        return "Rectangle(x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ")";
    }
}
