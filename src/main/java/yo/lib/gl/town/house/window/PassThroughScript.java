/*
 * Slides one display object horizontally across the range from left to right. It starts and ends
 * half its width outside that range, so it enters and leaves whole. The sign of speed sets the
 * direction, and speed is in units per second of tick time. The script finishes on the tick that
 * reaches the far end. setMc must be called before start.
 */
package yo.lib.gl.town.house.window;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.script.Script;

public class PassThroughScript extends Script {
    public float left = 0, right = 100, speed = 1;
    private float myX1 = 0, myX2 = 0, myX = 0;
    private DisplayObject myMc;
    private DisplayObjectContainer myParent;

    public PassThroughScript(DisplayObjectContainer parent) {
        myParent = parent;
    }

    @Override
    protected void doFinish() {
        if (!myParent.isDisposed()) {
            myParent.removeChild(myMc);
        }
    }

    @Override
    protected void doStart() {
        myX1 = left - DisplayUtil.INSTANCE.getWidthOf(myMc) / 2;
        myX2 = right + DisplayUtil.INSTANCE.getWidthOf(myMc) / 2;
        // A positive speed starts at the left end; otherwise it starts at the right end.
        myX = speed > 0 ? myX1 : myX2;
        myMc.setX(myX);
        myParent.addChild(myMc);
    }

    @Override
    protected void doTick(long timeMs) {
        // For example, speed 12.5 over a 40 ms tick moves the object 0.5.
        final float dx = speed * timeMs / 1000;
        myX += dx;
        boolean over = false;
        if (dx > 0) {
            if (myX > myX2) {
                over = true;
                // Clamped so the last frame sits exactly on the end point before finishing.
                myX = myX2;
            }
        } else {
            if (myX < myX1) {
                over = true;
                myX = myX1;
            }
        }

        myMc.setX(myX);

        if (over) {
            finish();
        }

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
