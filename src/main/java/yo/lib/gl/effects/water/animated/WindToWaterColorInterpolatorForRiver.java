package yo.lib.gl.effects.water.animated;

import rs.lib.mp.color.ColorInterpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public class WindToWaterColorInterpolatorForRiver extends ColorInterpolator {
    /**
     * Calm river water is dark blue-green; wind 20 turns it to a lighter, greyer tone.
     */
    private static InterpolatorPoint[] createInput() {
        InterpolatorPoint[] p = new InterpolatorPoint[2];
        p[0] = new InterpolatorPoint(0.0f, 0x2f5f6a);
        p[1] = new InterpolatorPoint(20.0f, 0x6f939a);
        return p;
    }

    public WindToWaterColorInterpolatorForRiver() {
        super(createInput());
    }
}
