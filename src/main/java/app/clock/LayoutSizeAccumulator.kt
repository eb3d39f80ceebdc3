/*
 * Sums the sizes of layout pieces as they are added. Each piece is recorded in sizes, and the
 * horizontal flag decides whether its width goes into totalWidth or its height into totalHeight.
 * Text pieces are measured with one reused, centred TextView. dp pieces are converted to pixels
 * and rounded up. clear resets everything so the accumulator can be reused. Only the total width
 * is read back, through getTotalWidth.
 */
package app.clock

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import app.util4.DisplayUtils
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Helper class that accumulate horizontally and vertically sized added to it.
 */
class LayoutSizeAccumulator(private val context: Context) {
    /**
     * Shared by every addText call. measure(0, 0) passes UNSPECIFIED specs, so the measured size
     * is the text's natural size.
     */
    private val textView: TextView
    private var totalWidth = 0
    private var totalHeight = 0
    private val sizes = mutableListOf<WidgetSize>()
    fun getTotalWidth(): Int = totalWidth

    init {
        textView = TextView(context)
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.gravity = Gravity.CENTER
    }

    /**
     * Add layout with fixed size.
     */
    fun addSize(width: Int, height: Int, horizontal: Boolean) {
        // Both dimensions are stored in sizes, but only the one along the chosen axis is added to
        // its total.
        sizes.add(WidgetSize(width, height))
        if (horizontal) {
            totalWidth += width
        } else {
            totalHeight += height
        }
    }

    /**
     * Add layout with text.
     */
    fun addText(textSize: Int, text: CharSequence, horizontal: Boolean) {
        val textView = textView
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        textView.measure(0, 0)
        // The measured size depends on the text and pixel size just set. The view's earlier
        // contents don't affect it.
        sizes.add(WidgetSize(textView.measuredWidth, textView.measuredHeight))
        if (horizontal) {
            totalWidth += sizes.last().width
        } else {
            totalHeight += sizes.last().height
        }
    }

    /**
     * Add view with dimensions in dps.
     */
    fun addDp(dpWidth: Int, dpHeight: Int, horizontal: Boolean) {
        val w = DisplayUtils.dpToPxFloat(context, dpWidth.toFloat())
        val h = DisplayUtils.dpToPxFloat(context, dpHeight.toFloat())
        // ceil before rounding turns any fraction up, for example 10.2 px becomes 11.
        sizes.add(WidgetSize(ceil(w.toDouble()).roundToInt(), ceil(h.toDouble()).roundToInt()))
        if (horizontal) {
            totalWidth += sizes.last().width
        } else {
            totalHeight += sizes.last().height
        }
    }

    fun clear() {
        sizes.clear()
        totalWidth = 0
        totalHeight = 0
    }
}
