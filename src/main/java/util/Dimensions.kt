package util

import android.content.Context
import app.util4.DisplayUtils

/**
 * dp in pixels on this display.
 */
fun dpToPx(dp: Int, context: Context): Float = DisplayUtils.dpToPxFloat(context, dp.toFloat())
