/*
 * A ColorSheet given its width and height at construction that also carries a marked flag and a
 * float amount, which callers read and set freely.
 */
package app.downtown;

import rs.lib.mp.pixi.ColorSheet;

public final class SizedSprite extends ColorSheet {
    private boolean marked;
    private float amount;

    public final boolean isMarked() {
        return this.marked;
    }

    public final float getAmount() {
        return this.amount;
    }

    public final void setMarked(boolean v) {
        this.marked = v;
    }

    public final void setAmount(float val) {
        this.amount = val;
    }

    public SizedSprite(float width, float height) {
        this.setSize(width, height);
    }
}
