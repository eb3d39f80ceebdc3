/*
 * Derives a tolerance box in HSV space around one sample colour. updateRange converts the colour
 * to hue, saturation and value, then stores min and max HSV arrays that callers read through
 * getMinHsv and getMaxHsv. The constructor fills fixed tuning fields and turns the integer scale
 * into a fraction. Both arrays stay null until updateRange has run once, and each call replaces
 * them with new arrays.
 */
package image.color;

import android.graphics.Color;

import log.Logger;

import java.util.Arrays;

public class HsvRange {

    private final float maxSaturationLimit;
    private final float minValueLimit;
    private final float maxValueLimit;
    private final float minHueLimit;
    private final float maxHueLimit;
    private final float hueOffset;
    private final float hueStep;
    private final float minSaturationFactor;
    private final float maxSaturationFactor;
    private final float valueFactor;
    private final float scale;
    private float[] minHsv;
    private float[] maxHsv;
    private float initialValue;
    private float targetLightness;
    private float minSaturationStep;

    public HsvRange(int scale) {
        minSaturationFactor = 0.07f;
        maxSaturationFactor = 0.2f;
        valueFactor = 0.85f;

        maxSaturationLimit = 1f;
        minValueLimit = 0f;
        maxValueLimit = 1f;

        minHueLimit = 0f;
        maxHueLimit = 360f;
        hueOffset = 0;
        hueStep = 10;

        // Percent to fraction: a scale of 15 becomes 0.15, and initialValue below becomes 0 + 0.15
        // × 0.5 = 0.075.
        this.scale = scale / 100f;

        targetLightness = 50f;
        initialValue = minValueLimit + this.scale * 0.5f;

        minSaturationStep = 0.2f;
    }

    private void computeRange(int pixelCycleColor) {
        float[] pixelHsv = new float[3];
        Color.colorToHSV(pixelCycleColor, pixelHsv);

        float h = pixelHsv[0];
        float s = pixelHsv[1];
        float v = pixelHsv[2];

        Logger.debug("pixel h=" + h + ", s=" + s + ", v=" + v);

        // Default tolerance is ±20° hue and ±0.2 saturation, and value always gets ±0.15; paler
        // colours below 0.2 saturation widen hue to ±40 and narrow saturation to ±0.05.
        float myFuzz = 0.2f;
        float myDelta = 20;
        float mySMin = Float.NaN;
        float mySMax = Float.NaN;
        if (s < 0.2) {
            myDelta = 40;
            myFuzz = 0.05f;
        }
        // Near-grey colours (s < 0.06) accept every hue from 0 to 360, and saturation from 0 up to
        // s + 0.06.
        if (s < 0.06) {
            mySMin = 0;
            myFuzz = 0.06f;
            myDelta = 360;
        }
        // NaN marks bounds that the branches above did not fix.
        if (Float.isNaN(mySMin)) mySMin = s - myFuzz;
        if (Float.isNaN(mySMax)) mySMax = s + myFuzz;

        // Example: h=100, s=0.5, v=0.6 gives min [80, 0.3, 0.45] and max [120, 0.7, 0.75]; h=10,
        // s=0.1 gives hue 0 to 50 after clamping and saturation 0.05 to 0.15. Hue is clamped to
        // 0..360 with no wrap-around at 0°.
        minHsv = new float[3];
        minHsv[0] = Math.max(0, h - myDelta);
        minHsv[1] = Math.max(0, mySMin);
        minHsv[2] = Math.max(0, v - 0.15f);

        maxHsv = new float[3];
        maxHsv[0] = Math.min(360, h + myDelta);
        maxHsv[1] = Math.min(1, mySMax);
        maxHsv[2] = Math.min(1, v + 0.15f);

        Logger.debug("myMinHsv=" + Arrays.toString(minHsv));
        Logger.debug("myMaxHsv=" + Arrays.toString(maxHsv));
    }

    public float[] getMaxHsv() {
        return maxHsv;
    }

    public float[] getMinHsv() {
        return minHsv;
    }

    public void updateRange(int pixelCycleColor) {


        computeRange(pixelCycleColor);
    }
}
