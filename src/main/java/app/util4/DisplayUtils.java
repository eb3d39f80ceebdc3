package app.util4;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.core.view.ViewCompat;

public class DisplayUtils {
    /**
     * Converts pixel measure into density-independent pixels.
     *
     * @param context Used for resources.
     * @param px Pixel value that should be converted.
     * @return Converted DP value.
     */
    public static int pxToDp(Context context, int px) {
        // For example, 100 px at density 2.0 gives round(99.5 / 2) = 50.
        return (int) Math.round((px - 0.5f) / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sums up the provided values and inverts their sign depending on the provided flag.
     *
     * @param inverse Flag if the entire sum should be returned with a inverted sign.
     * @param values Float values to be summed up.
     * @return Sum of float values or 0 if {@code values} is null.
     */
    public static int sumFloatsWithSign(boolean inverse, float... values) {
        if (values == null)
            return 0;
        // sum is a float, so the values add up exactly. For example, 1.5 + 1.5 yields 3.
        // Only the final result is truncated to int.
        float sum = 0f;
        for (int i = 0; i < values.length; i++) {
            // The inversion is applied to each value, which equals negating the whole sum.
            sum += (inverse) ? values[i] * -1 : values[i];
        }
        return (int) sum;
    }

    /**
     * Sums up the provided values and inverts their sign depending on the provided flag.
     *
     * @param inverse Flag if the entire sum should be returned with a inverted sign.
     * @param values Integer values to be summed up.
     * @return Sum of integer values or 0 if {@code values} is null.
     */
    public static int sumIntsWithSign(boolean inverse, int... values) {
        if (values == null)
            return 0;
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            sum += (inverse) ? values[i] * -1 : values[i];
        }
        return sum;
    }

    public static float dpToPxFloat(Context ctx, float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                ctx.getResources().getDisplayMetrics());
    }

    public static int dpToPx(Context ctx, int dp) {
        return (int) Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                ctx.getResources().getDisplayMetrics()));
    }

    public static int dimenResToDp(Context ctx, int dimenId) {
        // Truncates, unlike ResourceUtils.dimenToDp, which rounds. For example, 30 px at density
        // 2.0 gives 15, and 31 px also gives 15.
        return (int) (ctx.getResources().getDimension(dimenId) / ctx.getResources().getDisplayMetrics().density);
    }

    public static boolean isRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
    }

}
