/*
 * Wraps one display object of a fir tree and drives the named children it finds inside it. The
 * constructor looks for "body", "snow" and "garland". When there is no body child, the whole
 * object is used as the body. A garland child gets a Garland tied to the host's ticker, new-year
 * monitor and play state. Later calls pass play state, snow visibility, lighting and rotation to
 * whichever of these parts exist, and dispose releases the garland.
 */
package yo.lib.gl.effects.fir;

import garland.Garland;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;

public class FirSpray {
    private Fir myHost;
    private DisplayObject myBody;
    private DisplayObject myDob;
    private Garland myGarland;
    private DisplayObject mySnow;
    public float phase = 0.0f;
    public float speed = 1.0f;
    public float amplitude = 1.0f;

    public FirSpray(Fir host, DisplayObject dob, boolean snowVisible) {
        this.myHost = host;
        this.myDob = dob;
        if (dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer mc = (DisplayObjectContainer) dob;
            this.myBody = mc.getChildByNameOrNull("body");
            this.mySnow = mc.getChildByNameOrNull("snow");
            if (this.mySnow != null) {
                this.mySnow.setVisible(snowVisible);
            }
            // The garland child must be a container, because the cast happens before the null
            // check.
            DisplayObjectContainer garlandMc = (DisplayObjectContainer) mc.getChildByNameOrNull("garland");
            if (garlandMc != null) {
                this.myGarland = new Garland(garlandMc, host.getTicker());
                this.myGarland.setNewYearMonitor(host.getNewYearMonitor());
                this.myGarland.setPlay(host.isPlay());
            }
        }
        // This covers both a plain object that is not a container and a container with no "body"
        // child.
        if (this.myBody == null) {
            this.myBody = dob;
        }
    }

    public void dispose() {
        if (this.myGarland != null) {
            this.myGarland.dispose();
            // Clearing the reference makes a second dispose do nothing, and setPlay and
            // updateLight skip the garland from then on.
            this.myGarland = null;
        }
    }

    public void setPlay(boolean play) {
        if (this.myGarland != null) {
            this.myGarland.setPlay(play);
        }
    }

    public void setSnowVisible(boolean visible) {
        if (this.mySnow != null) {
            this.mySnow.setVisible(visible);
        }
    }

    public void updateLight(float[] bodyLightTransform, float[] snowLightTransform, float[] garlandLightTransform, boolean skipNightColor) {
        DisplayUtil.setColorTransformRecursive(this.myBody, bodyLightTransform);
        DisplayUtil.setColorTransformRecursive(this.mySnow, snowLightTransform);
        if (this.myGarland != null) {
            this.myGarland.updateLight(garlandLightTransform, skipNightColor);
        }
    }

    public void setRotation(float deg) {
        // Rotation is taken in degrees and stored in radians, e.g. 90 becomes π/2 ≈ 1.5708, and it
        // is applied to the whole object, not only the body.
        this.myDob.setRotation((float) ((((double) deg) * Math.PI) / 180.0d));
    }
}
