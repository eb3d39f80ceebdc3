package app.hud;

import app.tooltip.Control;

public final class DefaultConfig extends Control {
    private float dragOffset;

    public DefaultConfig() {
        // Passes null to the Control constructor, so this config is built with no value of its
        // own.
        super(null);
    }

    /** How far the bar is dragged down, in pixels; 0 when it rests. */
    public float getDragOffset() {
        return dragOffset;
    }

    public void setDragOffset(float value) {
        dragOffset = value;
        invalidate();
    }
}
