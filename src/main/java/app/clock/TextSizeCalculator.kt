/*
 * Finds the largest integer pixel text size at which a string fits a box of maxHeight less padding
 * on both sides. When maxWidth is positive, the text must also fit within maxWidth. layoutText
 * stores the inputs in the public fields before computing, so each call overwrites the previous
 * one's inputs. Paint glyph bounds are searched one pixel at a time from half the height. TextView
 * metrics then shrink the size further until the ink height and measured width fit. The result is
 * the size plus top and bottom offsets between the requested padding and the font's own blank
 * space.
 */
package app.clock

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import log.Logger

class TextSizeCalculator(context: Context) {
    private val textView = TextView(context)
    var maxWidth = 0
    var maxHeight = 0
    var text = ""
    var padding = 0

    init {
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun computeTextParams(): TextBounds {
        val isLoggable = Logger.debug
        val paint = Paint()
        val bounds = Rect()
        var optimalTextSize = 0

        when {
            // Padding is checked first, so a height of 0 with padding 0 fails here. Both branches
            // throw IllegalStateException.
            maxHeight <= padding -> // Exotic case.
                error("Padding $padding is greater than height $maxHeight")
            maxHeight <= 0 -> // Exotic case.
                error("Height holds incorrect value $maxHeight")
            else -> {
                // The search starts at half the box height and moves up or down from there.
                var minimumOkSize = maxHeight / 2
                val paddingRequirement = padding * 2

                paint.textSize = minimumOkSize.toFloat()
                paint.getTextBounds(text, 0, text.length, bounds)

                // The chosen size is the one whose bounds end up in lastBounds.
                val lastBounds = Rect()
                // Growing branch: optimalTextSize trails newSize by one step. For example, if size
                // 80 has ink below the limit and size 81 reaches it, the loop ends with 80 and
                // lastBounds holding size 80's bounds. The check stops the loop from running
                // without bound.
                if (bounds.height() <= (maxHeight - paddingRequirement).coerceAtLeast(0)) {
                    optimalTextSize = minimumOkSize
                    lastBounds.set(bounds)
                    while (bounds.height() < (maxHeight - paddingRequirement).coerceAtLeast(0)) {
                        lastBounds.set(bounds)
                        val newSize = minimumOkSize + 1
                        paint.textSize = newSize.toFloat()
                        paint.getTextBounds(text, 0, text.length, bounds)
                        check(minimumOkSize < 100000)
                        optimalTextSize = minimumOkSize
                        minimumOkSize = newSize
                    }
                } else {
                    optimalTextSize = minimumOkSize
                    while (bounds.height() > (maxHeight - paddingRequirement).coerceAtLeast(0)) {
                        lastBounds.set(bounds)
                        val newSize = minimumOkSize - 1
                        paint.textSize = newSize.toFloat()
                        paint.getTextBounds(text, 0, text.length, bounds)
                        if (minimumOkSize <= 0) Logger.error("error")
                        check(minimumOkSize > 0)
                        optimalTextSize = minimumOkSize
                        minimumOkSize = newSize
                    }
                }

                // Recalculate paddings using TextView metrics.
                var offsetTop: Int
                var offsetBottom: Int
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalTextSize.toFloat())
                textView.text = text
                textView.measure(0, 0)
                val popupHeight = maxHeight
                val finalPadding = padding
                // baseline becomes the blank space above the ink, because bounds.top is negative.
                // Example: a baseline of 50 and top of −36 give 14. bottomSpace is the blank space
                // below the ink, so correctedTextHeight is the ink height alone.
                var baseline = textView.baseline - -lastBounds.top
                var bottomSpace = textView.measuredHeight - (textView.baseline + lastBounds.bottom)
                var correctedTextHeight = textView.measuredHeight - baseline - bottomSpace
                // Shrinks until the TextView-based ink height fits the box minus both paddings.
                if (correctedTextHeight > popupHeight - paddingRequirement) {
                    while (correctedTextHeight > popupHeight - paddingRequirement) {
                        optimalTextSize--
                        paint.textSize = optimalTextSize.toFloat()
                        paint.getTextBounds(text, 0, text.length, lastBounds)
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalTextSize.toFloat())
                        textView.measure(0, 0)
                        baseline = textView.baseline - -lastBounds.top
                        bottomSpace = textView.measuredHeight - (textView.baseline + lastBounds.bottom)
                        correctedTextHeight = textView.measuredHeight - baseline - bottomSpace
                        check(optimalTextSize > 0)
                    }
                }

                // Validate maxWidth.
                var textWidth = textView.measuredWidth
                // A maxWidth of 0 or less disables the width limit. Otherwise the size drops until
                // the full measured TextView width fits.
                if (maxWidth > 0) {
                    if (textWidth > maxWidth) {
                        while (textWidth > maxWidth) {
                            optimalTextSize--
                            paint.textSize = optimalTextSize.toFloat()
                            paint.getTextBounds(text, 0, text.length, lastBounds)
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalTextSize.toFloat())
                            textView.measure(0, 0)
                            baseline = textView.baseline - -lastBounds.top
                            bottomSpace = textView.measuredHeight -
                                    (textView.baseline + lastBounds.bottom)
                            textWidth = textView.measuredWidth
                            val height = textView.measuredHeight
                            check(optimalTextSize > 0)
                        }
                    }
                }
                // Offsets are negative when the font's blank space exceeds the requested padding.
                // For example, padding 5 with 14 px above the ink gives top −9.
                offsetTop = finalPadding - baseline
                offsetBottom = finalPadding - bottomSpace
                // compute offsets for top and bottom
                return TextBounds().also {
                    it.top = offsetTop
                    it.textSize = optimalTextSize
                    it.bottom = offsetBottom
                }
            }
        }
    }

    /**
     * Sets the four public fields that computeTextParams reads, then runs it.
     */
    fun layoutText(maxWidth: Int, maxHeight: Int, text: String, padding: Int): TextBounds {
        this.maxWidth = maxWidth
        this.maxHeight = maxHeight
        this.text = text
        this.padding = padding
        return computeTextParams()
    }
}
