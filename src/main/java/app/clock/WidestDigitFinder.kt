/*
 * Picks the digit 0–9 that renders widest in the TextView's default font, so callers can build
 * sample strings from it. Each read of widestDigit measures all ten digits again on the held
 * TextView.
 */
package app.clock

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

class WidestDigitFinder(private val context: Context) {
    private val textView = TextView(context)

    init {
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    val widestDigit: String
        /**
         * @return string with single widest digit zero-9.
         */
        get() = findWidestDigit(textView)

    companion object {
        fun findWidestDigit(textView: TextView): String {
            // A fixed 10 px size is enough because only relative widths matter.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10f)

            val digitWidth = IntArray(10)
            for (i in 0..9) {
                textView.text = i.toString()

                textView.measure(0, 0)
                digitWidth[i] = textView.measuredWidth
            }
            var maxWidth = 0
            var digit = 0
            for (i in 0..9) {
                // Strict comparison keeps the lowest digit on ties, and gives "0" if every width
                // is 0.
                if (digitWidth[i] > maxWidth) {
                    digit = i
                    maxWidth = digitWidth[i]
                }
            }
            return digit.toString()
        }
    }
}
