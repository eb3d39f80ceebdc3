/*
 * Derives a forecast widget's panel color and opacity from its settings, with separate results for
 * the bottom part and the rest. Dark themes raise the non-bottom alpha, light themes lower the
 * bottom alpha, and at alpha 0.8 or more the bottom color is brightened and desaturated in HSV.
 * Every call overwrites and returns the same static ColorResult and HSV buffer, so read the values
 * before the next call and call from a single thread.
 */
package app.theme;

import android.graphics.Color;

import app.widget.forecast.WidgetSettings;

import widget.WidgetConfig;

public class ThemeColors {

    public static class ColorResult {
        public int color;
        public float alpha = 1f;

        @Override
        public String toString() {
            return String.format("col=%d,alpha=%f", color, alpha);
        }
    }

    private static ColorResult result = new ColorResult();
    private static float[] hsvBuffer = new float[3];


    public static ColorResult computeThemeColor(WidgetSettings settings, boolean bottom) {
        result.color = settings.panelColor;
        boolean isDarkTheme = settings.isDarkTheme;
        // Only custom themes test brightness: an HSV value below 0.5 forces the dark path, but a
        // bright custom color does not turn off a dark setting.
        if (settings.theme == WidgetConfig.ThemeMode.THEME_CUSTOM) {
            float[] comps = hsvBuffer;
            Color.colorToHSV(result.color, comps);
            if (comps[2] < 0.5f) {
                isDarkTheme = true;
            }
        }
        final float ALPHA_TRESHOLD = 0.19999999f;
        boolean biggerThanThreshold = false;
        final float COLOR_TRESHOLD = 0.8f;
        if (isDarkTheme) {
            // Dark path: the non-bottom alpha goes up by about 0.2 and is capped at 1, e.g. 0.9
            // becomes 1, while the bottom keeps the setting's alpha.
            float raisedAlpha = Math.min(settings.alpha + ALPHA_TRESHOLD, 1f);
            if (settings.alpha >= COLOR_TRESHOLD) biggerThanThreshold = true;
            if (!bottom) {
                result.alpha = raisedAlpha;
            } else {
                result.alpha = settings.alpha;
            }
        } else {
            // Light bottom: the alpha drops by about 0.2 and is clamped at 0, e.g. 0.9 becomes
            // 0.7.
            float loweredAlpha = Math.max(settings.alpha - ALPHA_TRESHOLD, 0f);
            boolean lesserThanThreshold = false;
            if (settings.alpha <= ALPHA_TRESHOLD) lesserThanThreshold = true;
            if (!bottom) {
                // Light, not bottom: an alpha at or below the threshold is raised to it, e.g. 0.1
                // becomes 0.19999999, and higher alphas stay as set.
                if (lesserThanThreshold) {
                    result.alpha = ALPHA_TRESHOLD;
                } else {
                    result.alpha = settings.alpha;
                }
            } else {
                result.alpha = loweredAlpha;
            }
            if (settings.alpha >= COLOR_TRESHOLD) biggerThanThreshold = true;
        }
        if (biggerThanThreshold && isDarkTheme && bottom) {
            int compute = settings.panelColor;
            float[] comps = hsvBuffer;
            Color.colorToHSV(compute, comps);
            // norm goes from about 0 at alpha 0.8 to 1 at alpha 1; e.g. alpha 0.9 gives 0.5,
            // scaled to 0.075, so brightness rises and saturation falls by 0.075.
            float norm = (ALPHA_TRESHOLD - (1f - settings.alpha)) / ALPHA_TRESHOLD;
            final float COLSAT_TRESHOLD = 0.15f;
            norm = norm * COLSAT_TRESHOLD;
            float brighter = comps[2] + norm;
            comps[1] = Math.max(0f, comps[1] - norm); // desaturate a bit
            comps[2] = Math.min(1f, brighter);
            result.color = Color.HSVToColor(comps);
        }
        if (biggerThanThreshold && !isDarkTheme && bottom) {
            int compute = settings.panelColor;
            float[] comps = hsvBuffer;
            Color.colorToHSV(compute, comps);
            float norm = (ALPHA_TRESHOLD - (1f - settings.alpha)) / ALPHA_TRESHOLD; // 0-1
            // The light variant uses the same norm: alpha 0.9 gives 0.5, which removes a sixth of
            // the saturation and moves brightness halfway toward 1.
            comps[1] -= (comps[1] / 3f) * norm; // desaturate a bit
            comps[2] += (1 - comps[2]) * norm;
            result.color = Color.HSVToColor(comps);
        }
        return result;
    }
}
