/*
 * Landscape part whose display object is tinted for its distance and made more or less opaque from
 * the lightness of the scene's lighting color. It recomputes this on attach and on any context
 * change that reports light or time.
 */
package yo.lib.gl.stage.landscape.parts;

import app.util2.AngleUtils;

import rs.lib.mp.color.ColorConverter;
import rs.lib.mp.color.HslColor;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.mp.gl.landscape.core.LandscapePart;

import landscape.LandscapeContext;
import landscape.LandscapeContextDelta;

public class ShadowPart extends LandscapePart {
    private HslColor myTempHsl;

    public ShadowPart(String name, float distance) {
        super(name);
        this.myTempHsl = new HslColor();
        setDistance(distance);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.light || delta.timeChanged) {
            update();
        }
    }

    @Override
    protected void doAttach() {
        update();
        ((DisplayObjectContainer) getDob()).setInteractive(false);
    }

    @Override
    protected void doDetach() {
    }

    private void update() {
        LandscapeContext context = this.context;
        context.updateColorTransform(getDob().requestColorTransform(), getDistance());
        getDob().applyColorTransform();
        // The HSL holder is reused on every update rather than allocated each time.
        ColorConverter.rgbToHsl(context.lighting.getRgb(), this.myTempHsl);
        // The lightness is passed through mapRange with the bounds 0.7/0.4 and 1/0, then scaled,
        // so 0.72 is the highest alpha reached where mapRange returns 1.
        getDob().setAlpha((0.72f * AngleUtils.mapRange(this.myTempHsl.getLightness(), 0.7f, 0.4f, 1.0f, 0.0f)));
    }
}
