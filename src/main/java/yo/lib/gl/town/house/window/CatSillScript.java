/*
 * Animates a cat-sill visit for one display object. The object rises from y1 to y2 over inTime,
 * holds for a random delay, then sinks back over outTime and finishes. doStart places it at a
 * random x and adds it to the parent, and doTick runs the three phases from the accumulated time.
 * doFinish removes it from the parent again. setMc must be called before start, because doStart
 * reads the object's width.
 */
package yo.lib.gl.town.house.window;

import random.RandomUtils;

import app.render.Vector2;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.script.Script;

public class CatSillScript extends Script {
    private static String[] tapSoundNames = {
            "cat-01"
    };
    /**
     * Range of the hold time in milliseconds, drawn again on each start.
     */
    public Vector2 DELAY_RANGE = new Vector2(2000, 60000);
    public float left = 0;
    public float right = 100;
    public float inTime = 100;
    public float outTime = 100;
    private float delayTime = 0;
    public float y1 = 0, y2 = 0;
    private float myTime = 0;
    public String tapSoundName = null;
    private DisplayObject myMc;

    private DisplayObjectContainer myParent;

    public CatSillScript(DisplayObjectContainer parent) {
        myParent = parent;
    }

    @Override
    protected void doFinish() {
        // When the parent is already disposed, the object is left in place and not removed.
        if (!myParent.isDisposed()) {
            myParent.removeChild(myMc);
        }
    }

    @Override
    protected void doStart() {
        myTime = 0;
        tapSoundName = RandomUtils.randomElement(tapSoundNames);

        delayTime = RandomUtils.randomInRange(DELAY_RANGE);

        // The x range is inset by a quarter of the object's width on each side. For example, left
        // 0, right 100 and width 40 give x between 10 and 90.
        float l = left + DisplayUtil.INSTANCE.getWidthOf(myMc) / 4;
        float r = right - DisplayUtil.INSTANCE.getWidthOf(myMc) / 4;
        myMc.setX(RandomUtils.randomBetween(l, r));
        myMc.setY(y1);
        myParent.addChild(myMc);

    }

    @Override
    protected void doTick(long timeMs) {
        myTime += timeMs;
        float offset = 0;
        float t = 0;
        offset += inTime;
        // t is negative while this phase lasts. With inTime 100 and myTime 50, t is -50, the
        // factor is 0.5, and y is halfway from y1 to y2.
        t = myTime - offset;
        if (t < 0) {
            myMc.setY(y1 + (y2 - y1) * (1 + t / inTime));
            return;
        }
        offset += delayTime;
        t = myTime - offset;
        if (t < 0) {
            myMc.setY(y2);
            return;
        }
        offset += outTime;
        t = myTime - offset;
        if (t < 0) {
            myMc.setY(y2 + (y1 - y2) * (1 + t / outTime));
            return;
        }

        // Reached once myTime passes inTime + delayTime + outTime.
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
