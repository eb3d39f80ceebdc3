/*
 * Converts a dimension resource's pixel value to dp, rounding to nearest: 15 px at density 2 gives
 * 8.
 */
package app.util4;

import android.content.res.Resources;

public class ResourceUtils {
    public static int dimenToDp(Resources resources, int dimenId) {
        float result = resources.getDimension(dimenId);
        float density = resources.getDisplayMetrics().density;
        return Math.round(result / density);
    }
}
