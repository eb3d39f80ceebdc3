/*
 * Task base holding one LocationFix, replaced outright by setOwner or conditionally by
 * offerLocation.
 */
package app.task;

import rs.lib.mp.task.Task2;

public abstract class OwnedTask extends Task2 {
    private LocationFix owner;

    public final LocationFix getOwner() {
        return owner;
    }

    public final void setOwner(LocationFix owner) {
        this.owner = owner;
    }

    /**
     * Keeps the newest of the fixes offered; a null offer changes nothing.
     */
    protected final void offerLocation(LocationFix fix) {
        if (fix == null) return;
        // At equal times the smaller accuracy value wins: fixes at time 100 with accuracies 20 and
        // 5 keep the one with 5.
        if (owner == null || fix.getTime() > owner.getTime()
                || (fix.getTime() == owner.getTime() && fix.getAccuracy() < owner.getAccuracy())) {
            owner = fix;
        }
    }
}
