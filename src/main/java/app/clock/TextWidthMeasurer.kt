/*
 * Measures the single-line width of text at a fixed pixel size, reusing one centred TextView.
 * textSize must be set before measureWidth is called, since it starts at 0.
 */
package app.clock

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

/**
 * Helper class that contains fixed text size measurement mechanics.
 */
class TextWidthMeasurer(context: Context) {
    private val textView: TextView
    @JvmField var textSize = 0

    init {
        textView = TextView(context)
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.gravity = Gravity.CENTER
    }

    private fun measureView(text: CharSequence): TextView {
        val view = textView
        view.text = text
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        // UNSPECIFIED specs make measuredWidth the text's natural width at textSize.
        view.measure(0, 0)
        return view
    }

    fun measureWidth(text: CharSequence): Int {
        return measureView(text).measuredWidth
    }
}
