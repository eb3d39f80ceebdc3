/*
 * Context helpers that render a drawable resource into a bitmap, resolve theme attributes, report
 * a dark theme through the configuration's night mode, and fetch styled theme colors.
 */
@file:JvmName("ContextKt")

package app.util4

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat

fun Context.toBitmap(drawableResId: Int): Bitmap? {
    val drawable = ContextCompat.getDrawable(this, drawableResId) ?: return null
    // The bitmap takes the drawable's intrinsic size; a drawable without one reports -1, which
    // createBitmap rejects.
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}
fun Context.resolveThemeAttribute(attributeResId: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attributeResId, typedValue, true)
    // Returns data without checking whether resolution succeeded or what type it resolved to, so
    // an unresolved attribute yields the default 0.
    return typedValue.data
}
val Context.isSupported: Boolean get() {
    return true
}
val Context.isDarkTheme: Boolean get() {
    return this.resources.configuration.isNightMode
}
@JvmName("obtainThemeStyledAttributes")
inline fun Context.getStyledAttributes(resId: Int, attrs: IntArray): ThemeColors {
    return this.theme.getThemeColors(resId, attrs);
}
fun Context.required(drawableResId: Int): Drawable {
    return checkNotNull(ContextCompat.getDrawable(this, drawableResId))
}
