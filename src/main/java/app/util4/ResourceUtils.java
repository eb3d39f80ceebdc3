/*
 * Converts a dimension resource to rounded dp: 48px at density 2.0 gives 24.
 */
package app.util4;

import android.content.res.Resources;

public class ResourceUtils {

    public static int dimenToDp(Resources resources, int dimenId) {
        return (int) Math.round(resources.getDimension(dimenId) / resources.getDisplayMetrics().density);
    }
}
