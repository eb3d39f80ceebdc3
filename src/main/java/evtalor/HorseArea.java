package evtalor;

import rs.lib.mp.gl.actor.LocationTransform;

/**
 * Mutable fields with no checks; visible starts true and duration starts at 500.
 */
public final class HorseArea {
    public boolean visible = true;
    public boolean selected;
    public float x;
    public float y;
    public float duration = 500.0f;

    /**
     * Always returns null, so callers get no actor from this class.
     */
    public final LocationTransform getActor() {
        return null;
    }
}
