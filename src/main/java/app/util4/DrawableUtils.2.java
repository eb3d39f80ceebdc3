/*
 * Tints drawables with a color, given directly or as a color resource; both resource paths load
 * the drawable and pass it to tintDrawable.
 */
package app.util4;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

public class DrawableUtils {
    public static final Drawable tintDrawable(Drawable sourceDrawable, int color) {
        // Returns a new drawable from the tinted one's constant state.
        Drawable tintedIcon = androidx.core.graphics.drawable.DrawableCompat.wrap(sourceDrawable).mutate();
        // Because of the earlier mutate, the tint changes this instance's own state rather than
        // state shared with other drawables from the same resource.
        androidx.core.graphics.drawable.DrawableCompat.setTint(tintedIcon, color);
        return tintedIcon.getConstantState().newDrawable();
    }

    public static Drawable getTintedDrawableFromColorRes(Context context, @DrawableRes int drawableRes, @ColorRes int colorRes) {
        // Resolves the color resource to an ARGB int first, then delegates to getTintedDrawable.
        return getTintedDrawable(context, drawableRes, androidx.core.content.ContextCompat.getColor(context, colorRes));
    }

    public static final Drawable getTintedDrawable(Context context, @DrawableRes int drawableRes, @ColorInt int color) {
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, drawableRes);
        return tintDrawable(drawable, color);
    }
}
