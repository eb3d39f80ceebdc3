/*
 * Models a 2D line segment as two mutable Point3 endpoints, and works out its deltas, length and
 * angle from them on each call.
 */
package geometry2;

import rs.lib.mp.pixi.Point3;

public final class Segment {
    public Point3 start;
    public Point3 end;

    /**
     * These copies hold the coordinates as passed to the constructor, after NaN handling. The
     * getters and setters work on start and end, so these copies keep those values.
     */
    private float startX;
    private float startY;
    private float endX;
    private float endY;

    public Segment(float startX, float startY, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        // Any NaN coordinate becomes 0, so a segment built from (NaN, 2, 3, 4) starts at (0, 2).
        if (Float.isNaN(this.startX)) this.startX = 0;
        if (Float.isNaN(this.startY)) this.startY = 0;
        if (Float.isNaN(this.endX)) this.endX = 0;
        if (Float.isNaN(this.endY)) this.endY = 0;
        this.start = new Point3(this.startX, this.startY);
        this.end = new Point3(this.endX, this.endY);
    }

    // Angle of the segment in degrees
    public final float getAngle() {
        Segment segment = this;
        float dx = segment.getDeltaX();
        float dy = segment.getDeltaY();
        float length = segment.getLength();
        // Result is in -180..180; dx=1, dy=1 gives atan2(0.707, 0.707) = 45. A zero-length segment
        // divides 0 by 0, so the result is NaN.
        return (float)(Math.atan2(dy / length, dx / length) * (float)180 / Math.PI);
    }

    public final float getLength() {
        Segment segment = this;
        float dx = segment.getDeltaX();
        float dy = segment.getDeltaY();
        // Euclidean distance between the endpoints, e.g. dx=3, dy=4 gives 5.
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    public final void setEnd(float x, float y) {
        Segment segment = this;
        segment.end.x = x;
        segment.end.y = y;
    }

    public final void setStart(float x, float y) {
        Segment segment = this;
        segment.start.x = x;
        segment.start.y = y;
    }

    public final float getDeltaX() {
        Segment segment = this;
        return segment.end.x - segment.start.x;
    }

    public final float getDeltaY() {
        Segment segment = this;
        return segment.end.y - segment.start.y;
    }

    @Override
    public String toString() {
        return "start=" + this.start + ", end=" + this.end;
    }
}
