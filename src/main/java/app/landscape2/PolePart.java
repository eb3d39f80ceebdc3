/*
 * Ground part for a pole. On each update it tints its body_mc child by distance and shows its
 * light_mc child only at night, tinted with the extra "light" key.
 */
package app.landscape2;

import app.core2.LoggerKt;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.gl.landscape.parts.TappableGroundPart;

public final class PolePart extends TappableGroundPart {
    @Override
    protected void doUpdate() {
        boolean isLight = getContext().isNight();
        DisplayObject light = getContainer().getChildByNameOrNull("light_mc");
        DisplayObject body = getContainer().getChildByNameOrNull("body_mc");
        // Without a body, nothing is tinted and the light is left untouched; only an error naming
        // the part's path is logged.
        if (body == null) {
            LoggerKt.logError("Pole body missing, path=" + getPath());
            return;
        }
        setDistanceColorTransform(body, getDistance());
        if (light == null) {
            return;
        }
        // Visibility is set on every update, so the light hides again when night ends.
        light.setVisible(isLight);
        if (!isLight) {
            return;
        }
        setDistanceColorTransform(light, getDistance(), "light");
    }

    public PolePart(float distance, String path) {
        // The superclass takes the arguments in the opposite order: path first, then distance.
        super(path, distance);
    }
}
