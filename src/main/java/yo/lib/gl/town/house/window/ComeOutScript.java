/*
 * Animates a figure coming to the window. Over inTime it fades in, grows from scale1 to scale2 of
 * symbolScale, and drifts from one random x to another. It then holds for a random delay, reverses
 * over outTime, and finishes. The caller must set subjectType, flip, symbolScale, the bounds and
 * the object before start. doStart picks the tap sound, and doFinish removes the object only if it
 * is still this parent's child.
 */
package yo.lib.gl.town.house.window;

import random.RandomUtils;

import log.Logger;

import app.render.Vector2;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.script.Script;

public class ComeOutScript extends Script {
    public static final int MAN = 1;
    public static final int WOMAN = 2;
    public static final int SKELETON = 3;
    private static String[] manTapSoundNames = {
            "man_gasp-01",
            "man_gasp-02"
    };
    private static String[] womanTapSoundNames = {
            "woman_hmm-01",
            "woman_hmm-02"
    };
    /**
     * Range of the hold time in milliseconds, drawn again on each start.
     */
    public Vector2 DELAY_RANGE = new Vector2(2000, 60000);
    public float left = 0;
    public float right = 100;
    public boolean flip = false;
    public float inTime = 3000;
    public float outTime = 1000;
    private float delayTime = 0;
    public float symbolScale = 1;
    public float scale1 = 0.75f;
    public float scale2 = 1;
    public float y1 = 0, y2 = 0;
    private float myTime = 0;
    private float myX1 = 0, myX2 = 0;
    public String tapSoundName = null;
    public int subjectType;
    private DisplayObject myMc;
    private DisplayObjectContainer myParent;

    public ComeOutScript(DisplayObjectContainer parent) {
        myParent = parent;
    }

    @Override
    protected void doFinish() {
        if (!myParent.isDisposed()) {
            // If the object was moved to another parent, a warning is logged instead of removing
            // it.
            if (myMc.parent != myParent) {
                Logger.warning("bad parent, myMc.parent=" + myMc.parent);
            } else {
                myParent.removeChild(myMc);
            }

        }
    }

    @Override
    protected void doStart() {
        // Any subject type other than MAN, SKELETON included, gets the woman sounds.
        tapSoundName = RandomUtils.randomElement(subjectType == ComeOutScript.MAN ? manTapSoundNames : womanTapSoundNames);

        myTime = 0;

        delayTime = RandomUtils.randomInRange(DELAY_RANGE);

        // The object is sized at full symbolScale so the quarter-width inset uses its largest
        // width. It is then shrunk to scale1 for the first frame.
        float s = symbolScale;
        myMc.setScaleX(s);
        if (flip) {
            myMc.setScaleX(-myMc.getScaleX());
        }
        myMc.setScaleY(s);
        float l = left + DisplayUtil.INSTANCE.getWidthOf(myMc) / 4;
        float r = right - DisplayUtil.INSTANCE.getWidthOf(myMc) / 4;

        s = symbolScale * scale1;
        myMc.setScaleX(flip ? -s : s);
        myMc.setScaleY(s);

        // Start and end x are drawn independently within the same inset range.
        myX1 = RandomUtils.randomBetween(l, r);
        myX2 = RandomUtils.randomBetween(l, r);
        myMc.setX(myX1);
        myMc.setY(y1);
        // Starts fully transparent; the in phase raises alpha to 1.
        myMc.setAlpha(0);
        myParent.addChild(myMc);
    }

    @Override
    protected void doTick(long timeMs) {
        myTime += timeMs;
        float offset = 0;
        float t = 0;

        float f;
        offset += inTime;
        t = myTime - offset;
        if (t < 0) {
            // f runs from 0 to 1. With inTime 3000 and myTime 1500, f is 0.5, the scale is
            // symbolScale * 0.875 and alpha is 0.5.
            f = 1 + t / inTime;
            float s;
            s = symbolScale * (scale1 + (scale2 - scale1) * f);
            myMc.setScaleX(flip ? -s : s);
            myMc.setScaleY(s);
            myMc.setX(myX1 + (myX2 - myX1) * f);
            myMc.setAlpha((float) Math.min(1, f));
            return;
        }
        offset += delayTime;
        t = myTime - offset;
        if (t < 0) {
            // During the hold, the last in-phase state is left unchanged.
            return;
        }
        offset += outTime;
        t = myTime - offset;
        if (t < 0) {
            // With outTime 1000 and 250 ms into this phase, f is 0.25 and of is 0.75. That gives
            // alpha 0.75, scale symbolScale * 0.9375, and x a quarter of the way back from x2 to
            // x1.
            f = 1 + t / outTime;
            float s;
            float of = 1 - f;
            s = symbolScale * (scale1 + (scale2 - scale1) * of);
            myMc.setScaleX(flip ? -s : s);
            myMc.setScaleY(s);
            myMc.setX(myX2 + (myX1 - myX2) * f);
            myMc.setAlpha((float) Math.min(1, of));

            return;
        }

        finish();

    }

    @Override
    protected void doPlay(boolean play) {
        super.doPlay(play);
    }

    public DisplayObject getMc() {
        return myMc;
    }

    public void setMc(DisplayObject mc) {
        myMc = mc;
    }
}
