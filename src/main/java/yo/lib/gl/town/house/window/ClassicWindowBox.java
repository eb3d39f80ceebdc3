/*
 * Runs a loop of small scenes inside one window. A DelayScript waits a random time and then starts
 * one of three actions chosen at random: a figure passing across, a figure coming to the window,
 * or a cat shadow on the sill. When that action finishes, the wait starts again. Each script is
 * made once and reused, and myScript always holds the one currently in play, which both play/pause
 * and tap sounds act on. On notable date 1, figures become skeletons and waits become much
 * shorter.
 */
package yo.lib.gl.town.house.window;

import random.RandomUtils;

import app.sound.SoundHandle;

import app.time.FrameTicker;

import app.render.Vector2;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.Point3;
import rs.lib.mp.script.DelayScript;
import rs.lib.mp.script.Script;

import yo.lib.gl.town.house.House;
import yo.lib.mp.gl.landscape.core.LandscapeView;
import landscape.LandscapeContext;

public class ClassicWindowBox extends WindowBox {
    /**
     * Figure scale is this value divided by house.distance. For example, a distance of 450 gives
     * 0.5.
     */
    private static final float IDENTITY_DISTANCE = 225;
    /**
     * Minimum window height, in vector units times scale, before figures are shifted further down.
     */
    private static final float MIN_VECTOR_HEIGHT = 24;
    /**
     * Bounds of the wait between actions in milliseconds: 500 and 120000.
     */
    private static final Vector2 DELAY_RANGE = new Vector2(1 * 500, 240 * 500);
    /**
     * On notable date 1 these bounds, 500 and 0 ms, take the place of DELAY_RANGE.
     */
    private static final Vector2 HALLOWEEN_RANGE = new Vector2(1 * 500, 0);
    private static final String[] PROFILE_NAMES = {
            "ManThinProfile",
            "ManThickProfile",
            "WomanOnionProfile",
            "WomanShortHairProfile",
    };
    /**
     * Used by come-out; a name that starts with "Woman" sets the WOMAN subject type, and any other
     * name sets MAN.
     */
    private static final String[] FRONT_NAMES = {
            "ManThinFront",
            "ManThickFront",
            "WomanOnionFront",
            "WomanShortHairFront",
    };

    private static final String[] HALLOWEEN_NAMES = {
            "Skeleton"
    };

    private static boolean DEBUG = false;
    private CatSillScript myCatSillScript;
    private ComeOutScript myComeOutScript;
    private DelayScript myDelayScript;
    /**
     * The script currently running or paused: the delay or one of the three action scripts.
     */
    private Script myScript;
    private PassThroughScript myPassThroughScript;


    public ClassicWindowBox(Window window) {
        super(window);
        window.setBox(this);
        this.setInvalidateOnContentVisible(false);

    }

    @Override
    public void attach() {

    }

    @Override
    public void detach() {
        // Only the delay script is unhooked and dropped, so the next startDelay builds a fresh
        // one. A running action is cancelled, and onActionFinish then ignores it because of the
        // cancelled check.
        if (myDelayScript != null) {
            myDelayScript.onFinishSignal.remove(onDelayFinish);
            myDelayScript = null;
        }

        if (myScript != null) {
            if (myScript.isRunning()) {
                myScript.cancel();
            }
            myScript = null;
        }
    }

    /**
     * Plays a sound only for an unshared tap while the come-out or cat-sill script is current. A
     * pass-through, the delay, or a shared tap yields no name and stays silent.
     */
    private void makeTapSound(boolean shared) {
        if (myScript == null) {
            return;
        }
        LandscapeView view = myWindow.room.getHouse().getLandscapeView();
        SoundHandle t = view.context.getSoundHandle();
        if (t == null) return;

        String name = null;
        if (!shared) {
            if (myScript == myComeOutScript) {
                name = myComeOutScript.tapSoundName;
            } else if (myScript == myCatSillScript) {
                name = myCatSillScript.tapSoundName;
            }
        }

        if (name == null) {
            return;
        }
        Point3 tempPoint = myTempPoint;
        // Only x is reset on the reused scratch point; the box's x origin is taken to global
        // coordinates and then into the landscape's own coordinates.
        tempPoint.x = 0;
        Point3 temp = localToGlobal(tempPoint);
        DisplayObject land = view.getDob();
        Point3 local = land.globalToLocal(temp);
        // map the x position across the landscape width to a stereo pan in [-1, 1]
        float pan = local.x / view.getLandWidth();
        // For example, an x at a quarter of the land width gives 0.25, which maps to a pan of
        // -0.5; a centred x gives 0.
        pan = 2 * pan - 1;
        t.play("yolib/" + name, .1f, pan, 0);
    }

    @Override
    public boolean handleWindowTap(boolean shared) {
        makeTapSound(shared);

        return false;
    }

    @Override
    protected void doContentPlay(boolean play) {
        // The first play with no script yet starts the cycle. After that, play and pause are
        // passed to whichever script is current.
        if (play && myScript == null) {
            startDelay();
        }

        if (myScript != null) {
            myScript.setPlay(play);
        }
    }

    /**
     * Cancelled delays are ignored, so a detach does not trigger a new action.
     */
    private EventListener<Script.ScriptEvent> onDelayFinish = new EventListener<Script.ScriptEvent>() {
        public void onEvent(Script.ScriptEvent event) {
            Script.Result result = (Script.Result) event;
            if (result.script.isCancelled()) {
                return;
            }
            startNextAction();
        }
    };

    /**
     * A finished action chains back to a new wait, unless it was cancelled.
     */
    private EventListener<Script.ScriptEvent> onActionFinish = new EventListener<Script.ScriptEvent>() {
        public void onEvent(Script.ScriptEvent event) {
            Script.Result result = (Script.Result) event;
            if (result.script.isCancelled()) {
                return;
            }
            startDelay();
        }
    };

    private void startDelay() {
        LandscapeContext context = myWindow.getHouse().getLandscapePart().getContext();
        DelayScript script = myDelayScript;
        if (script == null) {
            FrameTicker ticker = myWindow.room.getHouse().getTicker();
            // The 1000 ms given here is replaced by setDelay before every start.
            script = myDelayScript = new DelayScript(1000);
            script.setTicker(ticker);
            script.onFinishSignal.add(this.onDelayFinish);
        }
        // The play state is copied so a new wait stays paused while the box is paused.
        script.setPlay(this.isPlay());
        long delay = (long) RandomUtils.randomInRange(DELAY_RANGE);
        boolean isHalloween = context.getDay().isNotableDate(1);
        if (isHalloween) {
            delay = (long) RandomUtils.randomInRange(HALLOWEEN_RANGE);
        }
        if (DEBUG) {
            delay = 0; // quick start
        }
        script.setDelay(delay);
        myScript = script;
        myScript.start();

    }

    private void startNextAction() {
        Runnable r = null;
        float rr = (float) Math.random();

        // rr is uniform in [0, 1). Below 0.7 gives pass-through (70%), below 0.9 gives come-out
        // (20%), and the rest gives cat sill (10%). For example, rr = 0.85 picks come-out.
        r = rr < .7 ? startPassThrough : rr < .9 ? startComeOut : startCatSill;

        r.run();
    }


    private Runnable startCatSill = new Runnable() {
        @Override
        public void run() {

            House house = myWindow.getHouse();
            FrameTicker ticker = myWindow.room.getHouse().getTicker();
            float scale = IDENTITY_DISTANCE / house.distance;

            CatSillScript script = myCatSillScript;

            if (script == null) {
                script = new CatSillScript(ClassicWindowBox.this);
                script.setTicker(ticker);
                script.onFinishSignal.add(onActionFinish);
                myCatSillScript = script;
            }
            script.setPlay(isPlay());
            // The shadow object is used without a null check.
            DisplayObject mc = myWindow.getHouse().getLandscapePart().buildDobForKeyOrNull("CatShadow");
            mc.setScaleX(scale);
            mc.setScaleY(scale);

            // Half of the time the cat is mirrored horizontally.
            if (Math.random() > .5) {
                mc.setScaleX(-mc.getScaleX());
            }
            script.setMc(mc);
            script.left = 0;
            script.right = getWidth();

            // The cat starts one object height below the box bottom and rises to the bottom edge.
            script.y1 = getHeight() + DisplayUtil.INSTANCE.getHeightOf(mc);
            script.y2 = getHeight();

            myScript = script;
            myScript.start();
        }
    };


    private Runnable startComeOut = new Runnable() {
        @Override
        public void run() {
            House house = myWindow.getHouse();
            float vectorScale = house.getLandscapePart().getVectorScale();

            float scale = IDENTITY_DISTANCE / house.distance;
            FrameTicker ticker = myWindow.room.getHouse().getTicker();
            ComeOutScript script = myComeOutScript;
            if (script == null) {
                script = new ComeOutScript(ClassicWindowBox.this);
                script.setTicker(ticker);
                script.onFinishSignal.add(onActionFinish);
                myComeOutScript = script;
            }
            script.setPlay(isPlay());


            String front;
            int r = (int) (FRONT_NAMES.length * Math.random());
            front = FRONT_NAMES[r];

            // The subject type is set from the rolled front name before any skeleton swap. A
            // skeleton therefore keeps the man or woman type, and with it that type's tap sounds.
            int subjectType = front.indexOf("Woman") == 0 ? ComeOutScript.WOMAN : ComeOutScript.MAN;
            myComeOutScript.subjectType = subjectType;


            // When the window is shorter than the minimum, the figure moves down by the shortfall.
            // For example, with scale 1, vectorScale 1 and height 20, the offset is 1 + (24 - 20)
            // = 5.
            float offsetY = scale * vectorScale;
            if (getHeight() < MIN_VECTOR_HEIGHT * scale * vectorScale) {
                offsetY += MIN_VECTOR_HEIGHT * scale * vectorScale - getHeight();
            }

            LandscapeContext context = myWindow.room.getHouse().getLandscapePart().getContext();
            boolean isHalloween = context.getDay().isNotableDate(1);

            boolean flip = false;
            if (isHalloween) {

                int h = (int) (HALLOWEEN_NAMES.length * Math.random());
                front = HALLOWEEN_NAMES[h];
                if (Math.random() < .5) {
                    flip = true;
                }
            }


            script.flip = flip;

            DisplayObject mc = house.getLandscapePart().buildDobForKeyOrNull(front);
            script.symbolScale = scale;
            script.setMc(mc);

            script.left = 0;
            script.right = getWidth();

            // y1 equals y2, so the come-out figure does not move vertically; it only drifts,
            // scales and fades.
            script.y1 = script.y2 = getHeight() + offsetY;

            myScript = script;
            myScript.start();
        }
    };

    private Runnable startPassThrough = new Runnable() {
        @Override
        public void run() {
            House house = myWindow.getHouse();
            float vectorScale = house.getLandscapeView().getVectorScale();
            float scale = IDENTITY_DISTANCE / house.distance;

            PassThroughScript script = myPassThroughScript;

            if (script == null) {
                FrameTicker ticker = house.getTicker();
                script = myPassThroughScript = new PassThroughScript(ClassicWindowBox.this);
                script.setTicker(ticker);
                script.onFinishSignal.add(onActionFinish);
            }
            script.setPlay(isPlay());

            // Pass-through figures sit twice as far below as come-out figures, with the same
            // minimum-height correction.
            float offsetY = 2 * scale * vectorScale;
            if (getHeight() < MIN_VECTOR_HEIGHT * scale * vectorScale) {
                offsetY += MIN_VECTOR_HEIGHT * scale * vectorScale - getHeight();
            }

            String a = PROFILE_NAMES[(int) (PROFILE_NAMES.length * Math.random())];
            boolean flip = false;
            if (house.getLandscapePart().getContext().getDay().isNotableDate(1)) {
                int r = (int) (HALLOWEEN_NAMES.length * Math.random());
                a = HALLOWEEN_NAMES[r];
                // On notable date 1, a skeleton is also raised by a random amount up to 10 * scale
                // * vectorScale.
                offsetY -= 10 * scale * Math.random() * vectorScale;
                if (Math.random() < .5) {
                    flip = true;
                }
            }

            DisplayObject mc = house.getLandscapePart().buildDobForKeyOrNull(a);
            mc.name = a;
            mc.setScaleX(scale);
            mc.setScaleY(scale);
            if (flip) {
                mc.setScaleX(-mc.getScaleX());
            }
            mc.setY(getHeight() + offsetY);
            script.setMc(mc);
            // Both bounds are equal, so the base speed is 25 times vectorScale. In 5% of cases it
            // is 50 instead.
            script.speed = RandomUtils.randomBetween(25, 25) * vectorScale;

            if (Math.random() < .05) {
                script.speed = RandomUtils.randomBetween(50, 50) * vectorScale;
            }

            script.left = 0;
            script.right = getWidth();
            // A second coin flip mirrors the figure and reverses its direction. Combined with the
            // skeleton flip above, the two mirrorings can cancel out.
            if (Math.random() > .5) {
                mc.setScaleX(-mc.getScaleX());
                script.speed = -script.speed;
            }
            // Speed also shrinks with distance. For example, 25 with vectorScale 1 and scale 0.5
            // gives 12.5 units per second.
            script.speed *= scale;
            myScript = script;
            myScript.start();


        }
    };

    /**
     * Scratch point reused by makeTapSound, so a tap does not allocate a new one.
     */
    private Point3 myTempPoint = new Point3();
}
