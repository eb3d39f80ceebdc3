/*
 * Converts between pixels and dp using the display density, sums signed values and reports layout
 * direction. The conversions round differently: most round to nearest, while dimenResToDp
 * truncates.
 */
package app.util4;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.core.view.ViewCompat;

public class DisplayUtils {

    public static int pxToDp(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Subtracts half a pixel before dividing, then rounds: at density 2, 10 px gives 9.5 / 2 =
        // 4.75, which rounds to 5.
        float dp = (px - 0.5f) / density;
        return Math.round(dp);
    }

    public static int sumFloatsWithSign(boolean minus, float... values) {
        if (values == null) return 0;

        float res = 0;
        for (int i = 0; i < values.length; i++) {
            // Each float is summed as a float, and the total is narrowed to int once at the end,
            // so fractions are kept along the way.
            res += minus ? -1 * values[i] : values[i];
        }
        // The cast truncates toward zero: 1.5 and 1.2 with minus set sum to -2.7 and return -2.
        return (int) res;
    }

    public static int sumIntsWithSign(boolean minus, int... values) {
        if (values == null) return 0;

        int res = 0;
        for (int i = 0; i < values.length; i++) {
            // With minus set, each value is negated, so the result is the negated sum; int
            // overflow wraps.
            res += minus ? -1 * values[i] : values[i];
        }
        return res;
    }

    public static float dpToPxFloat(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(Context context, int dp) {
        return  Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
    public static int dimenResToDp(Context context, int dimenResId) {
        // Casts instead of rounding, so 15 px at density 2 gives 7, not 8.
        return  (int) (context.getResources().getDimension(dimenResId) / context.getResources().getDisplayMetrics().density);
    }

    public static boolean isRtl(View v) {
        return ViewCompat.getLayoutDirection(v) == View.LAYOUT_DIRECTION_RTL;
    }
}
