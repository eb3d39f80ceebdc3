/*
 * Walks a man straight along world Z from his current position to a target Z, sliding X in
 * proportion so he arrives at the target X at the same moment. doStart picks the Back or Front
 * armature from the sign of the Z move, records the start X and Z, and subscribes to the
 * armature's loopComplete event. doTick advances Z by vz per millisecond and derives X from Z
 * progress. Arrival is checked either on every tick or once per animation loop, depending on
 * checkTargetOnTick. Reaching or passing the target snaps Z to it and finishes the script, which
 * unsubscribes the listener.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;

import log.Logger;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class ManVerticalWalkScript extends ManScript {

    private Armature myArmature;
    /**
     * Runs at the end of each walk animation loop; controlPoint is called even when the script is
     * no longer running, and only a running script goes on to the arrival check.
     */
    private EventListener<Event> onLoopComplete = (e) -> {
        man.controlPoint();
        if(!isRunning()) {
            return;
        }
        onStep();
    };
    /**
     * When true, arrival is tested every tick, so the stop is precise; when false, it is tested
     * only at animation loop ends.
     */
    public boolean checkTargetOnTick = false;
    private float myStartZ = Float.NaN;
    private float myTargetZ = Float.NaN;
    private float myStartX = Float.NaN;
    private float myTargetX = Float.NaN;

    public ManVerticalWalkScript(Man man) {
        super(man);
    }

    private void checkTargetZ() {
        if (Float.isNaN(myTargetZ)) {
            Logger.error("myTargetZ is Float.NaN");
            return;
        }
        // direction 4 is "Front", 3 is "Back"
        if (man.getDirection() == 4) {
            // Direction 4 is chosen when Z decreases, so falling below the target means it was
            // reached or overshot.
            if (man.getWorldZ() < myTargetZ) {
                man.setWorldZ(myTargetZ);
                finish();
            }
        } else {
            if (man.getWorldZ() > myTargetZ) {
                man.setWorldZ(myTargetZ);
                finish();
            }
        }
    }

    private void onStep() {
        if (checkTargetOnTick) {
            return;
        }
        checkTargetZ();
    }

    @Override
    protected void doFinish() {
        myArmature.removeEventListener("loopComplete", onLoopComplete);
    }

    @Override
    protected void doStart() {
        // For example, worldZ 10 and target 20 gives direction 3 (Back); a NaN target makes the
        // comparison false and yields 4.
        int dir = myTargetZ > man.getWorldZ() ? 3 : 4;
        man.setDirection(dir);
        String skinName = man.getDirection() == 3
                ? "Back" : "Front";
        man.setPreviousMan(null);
        man.getBody().setAnimationName("walk");
        myArmature = man.getBody().selectArmature(skinName);
        myStartX = man.getWorldX();
        // With no target X set, X stays fixed during the walk.
        if (Float.isNaN(myTargetX)) {
            myTargetX = myStartX;
        }
        myStartZ = man.getWorldZ();
        man.getBody().startAnimation();
        man.getBody().setPlay(isPlay());
        myArmature.addEventListener("loopComplete", onLoopComplete);
    }

    @Override
    protected void doTick(long dt) {
        // While a press is held on a creature that holds on press, Z and X are frozen.
        if (creature.toHoldOnPress && creature.isPressed()) return;
        man.setWorldZ(man.getWorldZ() + man.vz * dt);
        // If the target Z equals the start Z the walk is already complete, so X goes to the target.
        float progress = myTargetZ == myStartZ ? 1f
                : (man.getWorldZ() - myStartZ) / (myTargetZ - myStartZ);
        // For example, start Z 10, target 20, current 15 gives progress 0.5, so X is halfway
        // between start and target.
        man.setWorldX(myStartX + (myTargetX - myStartX) * progress);
        if (checkTargetOnTick) {
            checkTargetZ();
        }
    }

    @Override
    protected void doPlay(boolean value) {
        man.getBody().setPlay(value);
    }

    public void setTargetX(float value) {
        myTargetX = value;
    }

    public void setTargetZ(float value) {
        myTargetZ = value;
    }
}
