/*
 * Averages the colour channels of a bitmap's top pixel row into one ARGB colour, and holds a
 * replaceable HsvRange config that is created with scale 15 when the class loads.
 */
package image.color;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ColorUtils {
    private static int[] histogramA = new int[4];
    private static int[] histogramB = new int[4];
    private static HsvRange config;

    static {
        config = new HsvRange(15);
    }

    public ColorUtils() {
    }

    /**
     * Only row 0 is read; channels are summed, then integer-divided by width. Example: a red pixel
     * and a blue pixel give r=127, g=0, b=127, with alpha 255 when the bitmap has no alpha.
     */
    public static int computeAverageColor(Bitmap bitmap) {
        boolean hasAlpha = bitmap.hasAlpha();
        int w = bitmap.getWidth();
        int[] pix = new int[w];
        bitmap.getPixels(pix, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), 1);
        int r = 0;
        int g = 0;
        int b = 0;
        int a = 0;

        for(int i = 0; i < w; ++i) {
            int color = pix[i];
            r += color >> 16 & 255;
            g += color >> 8 & 255;
            b += color & 255;
            if(hasAlpha) {
                // The unsigned shift keeps alpha in 0..255 even when the sign bit is set.
                a += color >>> 24;
            }
        }

        if(!hasAlpha) {
            a = 255;
        } else {
            a /= w;
        }

        r /= w;
        g /= w;
        b /= w;
        return Color.argb(a, r, g, b);
    }

    public static void setConfig(HsvRange config) {
        ColorUtils.config = config;
    }
}
