/*
 * Moves a man between the street and a cafe chair. Direction 3 enters: it claims the chair, walks
 * to the chair's x and z, holds a profile pose for 500 ms, places him at the seat's screen point
 * and finishes, which starts ManCafeScript. Direction 4 leaves: it puts him at the chair, waits
 * 500 ms, walks him to the street's z1, then frees the chair and finishes. The shared walk
 * listener reads myDirection to decide which of these endings applies.
 */
package yo.lib.gl.town.cafe;

import dragonBones.animation.Animation;

import log.Logger;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.man.ManVerticalWalkScript;
import yo.lib.gl.town.street.Street;

public class ManCafeEntranceScript extends ManScript {
    public static final int IDLE = 0;
    public static final int PAUSE = 2;
    public static final int WALK = 1;
    private CafeChairLocation myLocation;
    private Script myWalkScript;
    private int myDirection;
    private int myState = 0;
    private long myPauseTimer = -1;
    /**
     * The listener detaches itself first, so each walk script reports at most once; a cancelled
     * walk does nothing here.
     */
    private EventListener<ScriptEvent> onWalkFinish = new EventListener<ScriptEvent>() {
        @Override
        public void onEvent(ScriptEvent event) {
            ManCafeEntranceScript.this.myWalkScript.onFinishSignal.removeListener(ManCafeEntranceScript.this.onWalkFinish);
            if (!ManCafeEntranceScript.this.myWalkScript.isCancelled()) {
                // After arriving on entry, the body freezes on the "walk" frame of the Profile
                // armature, turns to the chair's direction and starts the 500 ms pause.
                if (ManCafeEntranceScript.this.myDirection == 3) {
                    ManCafeEntranceScript.this.myState = 2;
                    ManCafeEntranceScript.this.myPauseTimer = 500;
                    ManCafeEntranceScript.this.man.getBody().selectArmature("Profile");
                    Animation animation = ManCafeEntranceScript.this.man.getBody().getCurrentArmature().getAnimation();
                    ManCafeEntranceScript.this.man.getBody().stopAnimation();
                    animation.gotoAndStop("walk");
                    ManCafeEntranceScript.this.man.setDirection(ManCafeEntranceScript.this.myLocation.direction);
                    return;
                }
                // On leaving the chair should still be claimed; if it is not, only a warning is
                // logged and the release goes ahead anyway.
                if (!ManCafeEntranceScript.this.myLocation.isBusy()) {
                    Logger.warning("ManCafeEntranceScript.onWalkFinish(), the chair is NOT busy");
                }
                ManCafeEntranceScript.this.myLocation.setBusy(false);
                ManCafeEntranceScript.this.man.setBigThreat(false);
                ManCafeEntranceScript.this.man.setCanDragUp(true);
                // With direction 4 neither branch of doFinish applies, so leaving ends here.
                ManCafeEntranceScript.this.finish();
            }
        }
    };

    public ManCafeEntranceScript(Man man, CafeChairLocation location, int direction) {
        super(man);
        this.myLocation = location;
        this.myDirection = direction;
    }

    @Override
    protected void doStart() {
        ManVerticalWalkScript walkVerticalScript;
        if (this.myDirection == 3) {
            if (this.myLocation.isBusy()) {
                Logger.warning("ManCafeEntranceScript.doStart(), the chair is busy");
            }
            // The chair is claimed when the walk starts, not on arrival, and a chair that is
            // already busy only logs a warning and is claimed anyway.
            this.myLocation.setBusy(true);
            this.man.setBigThreat(true);
            this.man.streetLocation = this.myLocation;
            this.man.setDirection(this.myDirection);
            walkVerticalScript = new ManVerticalWalkScript(this.man);
            walkVerticalScript.checkTargetOnTick = true;
            walkVerticalScript.setTargetX(this.myLocation.x);
            walkVerticalScript.setTargetZ(this.myLocation.z);
            this.myState = 1;
            this.myWalkScript = walkVerticalScript;
            walkVerticalScript.onFinishSignal.addListener(this.onWalkFinish);
            runSubScript(walkVerticalScript);
        } else if (this.myDirection == 4) {
            // Leaving starts at the chair's x and z at ground height.
            this.man.setWorldX(this.myLocation.x);
            this.man.setWorldY(0.0f);
            this.man.setWorldZ(this.myLocation.z);
            this.man.getBody().selectArmature("Profile");
            this.man.getBody().getCurrentArmature().getAnimation().gotoAndStop("default");
            this.myState = 2;
            this.myPauseTimer = 500;
        } else {
            // Any other direction only logs; no walk or timer starts, so nothing here ends the
            // script.
            Logger.warning("Unexpected man direction");
        }
    }

    @Override
    protected void doFinish() {
        // Only a completed entry hands the man over to ManCafeScript. Leaving ends here; a
        // cancelled entry or exit frees the chair.
        if (!this.isCancelled() && this.myDirection == 3) {
            this.man.runScript(new ManCafeScript(this.man, this.myLocation));
        } else if (this.isCancelled()) {
            this.myLocation.setBusy(false);
            this.man.setBigThreat(false);
        }
    }

    @Override
    protected void doTick(long timeDelta) {
        // -1 means no pause. A 500 ms pause with 16 ms ticks reaches 4 after 31 ticks and fires on
        // the 32nd, at -12.
        if (this.myPauseTimer != -1) {
            this.myPauseTimer -= timeDelta;
            if (this.myPauseTimer < 0) {
                // The timer is cleared before onPause so the pause fires only once.
                this.myPauseTimer = -1;
                onPause();
            }
        }
    }

    private void onPause() {
        // On entry, the man is put at the seat's screen point and the script finishes, so doFinish
        // hands him to ManCafeScript.
        if (this.myDirection == 3) {
            this.man.setScreenX(this.myLocation.seatX);
            this.man.setScreenY(this.myLocation.seatY);
            finish();
            return;
        }
        this.man.setDirection(4);
        this.myState = 1;
        ManVerticalWalkScript walkVerticalScript = new ManVerticalWalkScript(this.man);
        this.myWalkScript = walkVerticalScript;
        walkVerticalScript.checkTargetOnTick = true;
        walkVerticalScript.setTargetX(this.myLocation.x);
        // The chair's road must be a Street, since its z1 is the walk target.
        walkVerticalScript.setTargetZ(((Street) this.myLocation.road).z1);
        walkVerticalScript.onFinishSignal.addListener(this.onWalkFinish);
        runSubScript(walkVerticalScript);
    }
}
