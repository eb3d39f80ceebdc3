/*
 * Converts an Int in dp to pixels using the context's display density.
 */
package app.util4

import android.content.Context
import android.util.TypedValue

fun Int.toPx(context: Context): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources.displayMetrics)
}
