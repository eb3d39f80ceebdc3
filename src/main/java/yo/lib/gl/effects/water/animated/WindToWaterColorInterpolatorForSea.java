/*
 * Color interpolator built from two fixed points, at inputs 0 and 20, each with a color given as
 * an integer; one shared instance is kept in the static field.
 */
package yo.lib.gl.effects.water.animated;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {
    private static InterpolatorPoint[] createInput() {
        InterpolatorPoint[] p = new InterpolatorPoint[2];
        p[0] = new InterpolatorPoint(0.0f, 32168);
        p[1] = new InterpolatorPoint(20.0f, 399435);
        return p;
    }

    public WindToWaterColorInterpolatorForSea() {
        super(createInput());
    }

    public static WindToWaterColorInterpolatorForSea instance = new WindToWaterColorInterpolatorForSea();
}
