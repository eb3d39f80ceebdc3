package app.task;

import rs.lib.mp.task.Task2;

public abstract class OwnedTask extends Task2 {
    /**
     * Null until setOwner is called, and may be set back to null.
     */
    private LocationFix owner;

    public final LocationFix getOwner() {
        return owner;
    }

    public final void setOwner(LocationFix owner) {
        this.owner = owner;
    }
}
