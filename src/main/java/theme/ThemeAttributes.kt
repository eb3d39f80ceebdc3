package theme

import android.content.Context
import app.util4.ThemeColors
import app.util4.getStyledAttributes

/** The colours of [attrs] in the style [resId] of the context's theme. */
fun obtainThemeStyledAttributes(context: Context, resId: Int, attrs: IntArray): ThemeColors = context.getStyledAttributes(resId, attrs)
