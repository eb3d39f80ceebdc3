/*
 * Keeps a seated cafe guest busy until he leaves. Start binds the man to the chair and holds the
 * Sit armature on the drinkUp frame. It then sets the drink, toast and exit timers and listens for
 * cafe open changes, landscape changes and animation completion. Each tick counts down five
 * millisecond timers where -1 means off. Drinks alternate up and down. The exit and leaving timers
 * only set a pending flag, and the exit waits until no drink is in progress. doFinish undoes the
 * bindings made in doStart. Without a chair location there is no exit, toast or cafe listener.
 */
package yo.lib.gl.town.cafe;

import dragonBones.Armature;
import dragonBones.animation.Animation;
import dragonBones.events.AnimationEvent;

import app.render.Vector2;

import random.RandomUtils;

import java.util.ArrayList;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayEvent;

import app.util3.Utils;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.gl.town.street.StreetLocation;

import landscape.LandscapeContextDelta;

public class ManCafeScript extends ManScript {
    /**
     * Each Vector2 holds the minimum and maximum in milliseconds passed to randomFromRange, e.g.
     * the glass goes down 2000–4000 ms after it goes up.
     */
    private static final Vector2 DRINK_DOWN_RANGE = new Vector2(2000.0f, 4000.0f);
    private static final Vector2 DRINK_UP_RANGE = new Vector2(5000.0f, 60000.0f);
    private static final Vector2 LEAVING_RANGE = new Vector2(2000.0f, 10000.0f);
    private static final Vector2 TOAST_RANGE = new Vector2(5000.0f, 60000.0f);
    private Armature mySitArmature;
    private EventListener onAnimationComplete;
    private EventListener onCafeOpenChange;
    private EventListener onLandscapeContextChange;
    private CafeChairLocation myLocation;
    private long myDrinkUpTimer = -1;
    private long myDrinkDownTimer = -1;
    private boolean myIsDrinking = false;
    private long myToastTimer = -1;
    private long myExitTimer = -1;
    private long myLeavingTimer = -1;
    private boolean myExitPending = false;

    public ManCafeScript(Man man) {
        this(man, null);
    }

    public ManCafeScript(Man man, CafeChairLocation location) {
        super(man);
        this.onCafeOpenChange = (EventListener<Event>) event -> updateLeaving();
        this.onLandscapeContextChange = (EventListener<Event>) event -> {
            LandscapeContextDelta d = (LandscapeContextDelta) ((DeltaEvent) event).value;
            // Only light or weather changes can change the leaving decision.
            if (d.light || d.weather) {
                updateLeaving();
            }
        };
        this.onAnimationComplete = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                AnimationEvent event = (AnimationEvent) e;
                // The drinking flag is cleared only when the drinkDown animation completes, not
                // when it starts, so a pending exit waits for the glass to be put down.
                if (ManCafeScript.this.myIsDrinking && Utils.equalsNullSafe(event.getAnimationName(), "drinkDown")) {
                    ManCafeScript.this.myIsDrinking = false;
                }
            }
        };
        this.myLocation = location;
    }

    private void exitCafe() {
        if (this.myLocation != null) {
            // The route starts at the chair and ends at a finish chosen by the men controller for
            // this man.
            StreetLocation finish = this.man.getWelriVex().getMenController().randomiseRouteFinish(this.man, this.myLocation);
            ArrayList<StreetLocation> route = this.man.getWelriVex().getMenController().randomiseRoute(this.myLocation, finish);
            this.man.runScript(new ManRouteScript(this.man, route));
        }
    }

    @Override
    protected void doFinish() {
        if (this.myLocation != null) {
            this.myLocation.man = null;
        }
        // The listener is removed from the armature saved in doStart, because the current armature
        // may differ by now.
        this.mySitArmature.removeEventListener("complete", this.onAnimationComplete);
        if (this.myLocation != null) {
            this.myLocation.cafe.onOpenChange.removeListener(this.onCafeOpenChange);
        }
        this.man.context.getOnChange().removeListener(this.onLandscapeContextChange);
        this.mySitArmature = null;
    }

    @Override
    protected void doStart() {
        if (this.myLocation != null) {
            this.myLocation.man = this.man;
        }
        this.man.setCanDragUp(false);
        // The listener is added to this Sit armature, and doFinish removes it from the same
        // object.
        this.mySitArmature = this.man.getBody().selectArmature("Sit");
        this.mySitArmature.getAnimation().gotoAndStop("drinkUp");
        this.mySitArmature.addEventListener("complete", this.onAnimationComplete);
        this.man.getBody().setPlay(true);
        WelriVex welriVex = this.man.getWelriVex();
        // The man is added as an actor only if he is not one already, so no duplicate is
        // registered.
        if (!welriVex.haveActor(this.man)) {
            welriVex.addActor(this.man);
        }
        if (this.myLocation != null) {
            // The stay length comes from the cafe's stayRange, and when it runs out the pending
            // exit is set.
            this.myExitTimer = (long) RandomUtils.randomFromRange(this.myLocation.cafe.stayRange);
            scheduleToast();
        }
        this.man.context.getOnChange().addListener(this.onLandscapeContextChange);
        if (this.myLocation != null) {
            // updateLeaving runs only on events, so a cafe that is already closed at start gives
            // no leaving timer until something changes.
            this.myLocation.cafe.onOpenChange.addListener(this.onCafeOpenChange);
        }
        // The animation is stopped after play is enabled, so the man holds the drinkUp frame until
        // the first drink timer fires.
        this.man.getBody().getCurrentArmature().getAnimation().stop();
        // The first sip comes 5000–60000 ms after sitting down.
        scheduleDrinkUp();
    }

    private void scheduleDrinkUp() {
        this.myDrinkUpTimer = (long) RandomUtils.randomFromRange(DRINK_UP_RANGE);
    }

    private void scheduleDrinkDown() {
        this.myDrinkDownTimer = (long) RandomUtils.randomFromRange(DRINK_DOWN_RANGE);
    }

    private void scheduleToast() {
        this.myToastTimer = (long) RandomUtils.randomFromRange(TOAST_RANGE);
    }

    @Override
    protected void doTick(long timeDelta) {
        if (this.myDrinkUpTimer != -1) {
            this.myDrinkUpTimer -= timeDelta;
            if (this.myDrinkUpTimer < 0) {
                this.myDrinkUpTimer = -1;
                drinkUp();
            }
        }
        if (this.myDrinkDownTimer != -1) {
            this.myDrinkDownTimer -= timeDelta;
            if (this.myDrinkDownTimer < 0) {
                this.myDrinkDownTimer = -1;
                drinkDown();
            }
        }
        if (this.myToastTimer != -1) {
            this.myToastTimer -= timeDelta;
            if (this.myToastTimer < 0) {
                this.myToastTimer = -1;
                toast();
                // The toast timer is re-armed after every expiry, whether or not a toast actually
                // happened.
                scheduleToast();
            }
        }
        if (this.myExitTimer != -1) {
            this.myExitTimer -= timeDelta;
            if (this.myExitTimer < 0) {
                this.myExitTimer = -1;
                this.myExitPending = true;
            }
        }
        if (this.myLeavingTimer != -1) {
            this.myLeavingTimer -= timeDelta;
            if (this.myLeavingTimer < 0) {
                this.myLeavingTimer = -1;
                this.myExitPending = true;
            }
        }
        // An exit stays pending across ticks until no drink is in progress and the man has a
        // WelriVex.
        if (this.myExitPending && !this.myIsDrinking && this.man.getWelriVex() != null) {
            exitCafe();
        }
    }

    private void drinkUp() {
        // A sip that falls due mid-drink is put off by a new 5000–60000 ms delay instead of
        // overlapping.
        if (this.myIsDrinking) {
            scheduleDrinkUp();
            return;
        }
        this.myIsDrinking = true;
        Animation animation = this.man.getManBody().getCurrentArmature().getAnimation();
        animation.setTimeScale(1.0f);
        animation.gotoAndPlay("drinkUp", 1);
        // Each sip runs up, then down 2000–4000 ms later, then waits 5000–60000 ms before the next
        // one starts.
        scheduleDrinkDown();
    }

    private void drinkDown() {
        Animation animation = this.man.getManBody().getCurrentArmature().getAnimation();
        animation.setTimeScale(1.0f);
        animation.gotoAndPlay("drinkDown", 1);
        scheduleDrinkUp();
    }

    /**
     * Public entry that makes this man join a toast with a sip when canToast allows it.
     */
    public void requestToast() {
        if (canToast()) {
            drinkUp();
        }
    }

    private boolean canToast() {
        // A chair with no table never toasts.
        if (this.myLocation.table == null) {
            return false;
        }
        // A toast needs at least two men at the table and this man not mid-drink.
        return this.myLocation.table.findMenCount() >= 2 && !this.myIsDrinking;
    }

    private void toast() {
        if (canToast() && this.myLocation.table != null) {
            // The table is asked to pass the toast on, and then this man drinks.
            this.myLocation.table.requestToast(this.man);
            drinkUp();
        }
    }

    @Override
    protected void doTap(DisplayEvent e) {
        // A tap exits at once, even mid-drink, without going through the pending flag.
        exitCafe();
    }

    // Starts the leaving timer when the cafe is closed or the weather is bad, cancels it otherwise
    private void updateLeaving() {
        if (this.myLocation != null) {
            boolean leaving;
            // The flag named leaving is true when the cafe is open and the weather is good, which
            // is the case that cancels the timer.
            if (this.myLocation.cafe.isOpen() && this.myLocation.cafe.isGoodWeather()) {
                leaving = true;
            } else {
                leaving = false;
            }
            // The right side is true when no timer runs. Closing while no timer runs gives false
            // versus true, so a 2000–10000 ms timer starts. A second closing leaves the timer
            // running without a restart. Reopening with good weather cancels it.
            if (leaving != (this.myLeavingTimer != -1 ? false : true)) {
                if (leaving) {
                    this.myLeavingTimer = -1;
                } else {
                    this.myLeavingTimer = (long) RandomUtils.randomFromRange(LEAVING_RANGE);
                }
            }
        }
    }
}
