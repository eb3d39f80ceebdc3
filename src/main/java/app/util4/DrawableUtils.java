/*
 * Builds tinted drawables, first loading the drawable and, if needed, the color from resources
 * before applying the tint.
 */
package app.util4;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableUtils {

    public static final Drawable tintDrawable(Drawable drawable, int color) {
        // mutate() gives the wrapped drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable.getConstantState().newDrawable();
    }

    public static Drawable getTintedDrawableFromColorRes(Context ctx, int drawableId, int colorId) {
        int color = ContextCompat.getColor(ctx, colorId);
        return getTintedDrawable(ctx, drawableId, color);
    }

    public static final Drawable getTintedDrawable(Context c, int drawableId, int color) {
        Drawable drawable = ContextCompat.getDrawable(c, drawableId);
        return tintDrawable(drawable, color);
    }

}
