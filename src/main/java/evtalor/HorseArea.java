/*
 * Public mutable state for one area: visibility and selection flags, position, x bounds, side and
 * mirror flags, offset, a 500 default duration, and a counter raised by use().
 */
package evtalor;

import rs.lib.mp.gl.actor.LocationTransform;

public final class HorseArea {
    public boolean visible = true;
    public boolean selected;
    public float x;
    public float y;
    public float duration = 500.0f;
    public float minX;
    public float maxX;
    public boolean isLeft;
    public boolean isRight;
    public boolean enabled = true;
    public boolean mirrored;
    public float offset;
    /**
     * The number of horses placed in this area so far.
     */
    public int useCount;

    public void use() {
        useCount++;
    }

    public final LocationTransform getActor() {
        return null;
    }
}
