/*
 * Computes text sizes and paddings for a small clock view from the widget's pixel width and
 * height, then stores them on the view. configure reads the public width, height, isBig and
 * hasControls fields, so they must be set before it is called. It picks a height band and asks
 * TextSizeCalculator for time, AM/PM and temperature bounds. When the measured time plus AM/PM is
 * wider than half the usable width, it scales the time size down and lays both out again. fitScale
 * and availableWidth supply that width check.
 */
package app.clock

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import app.util4.DisplayUtils
import app.widget3.ClockSmallView
import log.Logger
import yo.app.R
import kotlin.math.roundToInt

/**
 * Configures small clock small view params.
 */
class ClockSmallViewConfigurator(private val context: Context) {
    var width = 0
    var height = 0
    var isBig = false
    var hasControls = false
    private val textView = TextView(context)
    private val widestDigitFinder = WidestDigitFinder(context)

    init {
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Accounting for display width clocks layout.
     */
    private fun fitScale(timeParams: TextBounds, amPmParams: TextBounds?): Float {
        // Measures "99:99" at the time size with the time's top and bottom padding, then adds the
        // "AM" width when AM/PM is shown. The result is available width over total width, capped
        // at 1. For example, 300 px available and 400 px total gives 0.75.
        val view = textView
        view.setPadding(0, timeParams.top, 0, timeParams.bottom)
        view.text = "99:99"
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeParams.textSize.toFloat())
        view.measure(0, 0)
        var totalWidth = view.measuredWidth
        if (amPmParams != null) {
            view.setPadding(0, amPmParams.top, 0, amPmParams.bottom)
            view.text = "AM"
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPmParams.textSize.toFloat())
            view.measure(0, 0)
            totalWidth += view.measuredWidth
        }
        val availableWidth: Int = availableWidth()
        return if (availableWidth >= totalWidth) 1f else (availableWidth.toFloat() / totalWidth.toFloat())
    }

    /**
     * Returns 0 when width is unknown. TextSizeCalculator treats a width of 0 or less as no width
     * limit. Example: width 600 with an 80 px control gives 520, halved to 260, minus 4dp.
     */
    private fun availableWidth(): Int {
        if (width <= 0) return 0
        var availableWidth = width
        if (hasControls) {
            availableWidth -= context.resources.getDimensionPixelSize(R.dimen.widget_config_button_touch_width)
        }
        availableWidth /= 2 // Half of the usable width.
        // Minus a 4dp gap.
        availableWidth -= DisplayUtils.dpToPx(context, 4)
        return availableWidth
    }

    /**
     * @param view small clock view that receives the computed text params.
     */
    fun configure(view: ClockSmallView) {
        if (Logger.debug) {
            Logger.log(TAG, "configure: w=$width, h=$height, big=$isBig, ctrl=$hasControls")
        }
        val textSizeCalculator = TextSizeCalculator(context)
        // Repeating the widest digit makes the height fit use the widest glyphs. The sample text
        // gets "AM" appended only when the view shows AM/PM.
        val digitToUse = widestDigitFinder.widestDigit
        val textToUse = StringBuilder()
                .append(digitToUse)
                .append(digitToUse)
                .append(":")
                .append(digitToUse)
                .append(digitToUse)
                .apply { if (view.showAmPm) append("AM") }
                .toString()
        var minFontSize = DisplayUtils.dpToPx(context, 40) // At very small height.
        var maxFontSize = DisplayUtils.dpToPx(context, 71) // At big widget height.
        var minPadding = DisplayUtils.dpToPx(context, 1)
        var minSubstrate = DisplayUtils.dpToPx(context, 16)
        var maxSubstrate = DisplayUtils.dpToPx(context, 20)
        // Height 0 or less keeps the small-band defaults and the 16dp substrate.
        if (height > 0) {
            if (isBig) {
                minFontSize = DisplayUtils.dpToPx(context, 72)
                maxFontSize = DisplayUtils.dpToPx(context, 72)
                minSubstrate = DisplayUtils.dpToPx(context, 37)
                maxSubstrate = DisplayUtils.dpToPx(context, 37)
                minPadding = DisplayUtils.dpToPx(context, 5)
            }
            // Interpolates the substrate by where height falls between the min and max font sizes.
            // In the small band, a height of 71dp gives fraction 1 and a 20dp substrate. A height
            // below 40dp gives a negative fraction, which shrinks the substrate below 16dp.
            val fraction = (height - minFontSize).toFloat() / (maxFontSize - minFontSize).toFloat()
            val interpolation = (maxSubstrate - minSubstrate) * fraction
            minSubstrate += interpolation.toInt()
        }
        // This box height is shared by the time and the temperature layouts.
        val textHeight = minSubstrate + minPadding * 2
        view.clockParams = textSizeCalculator.layoutText(
            availableWidth(),
            textHeight,
            textToUse,
            minPadding
        )
        // The AM/PM box is a third of the time text size plus padding on both sides, with no width
        // limit.
        if (view.showAmPm) {
            view.clockParams?.let { clockParams ->
                view.amPmParams = textSizeCalculator.layoutText(0, minPadding * 2 + clockParams.textSize / 3,
                    "AM", minPadding)
            }
        }
        // layoutText always returns bounds, so clockParams is set here.
        val clockParams = checkNotNull(view.clockParams)
        if (width > 0) {
            val fontSizeCorrectionFactor = fitScale(clockParams, view.amPmParams)
            if (Logger.debug) {
                Logger.logf("ClockTextSizeCalculator", "configure: width correction %f factor", fontSizeCorrectionFactor)
            }
            if (fontSizeCorrectionFactor < 1f) {
                // Font size correction to fit the time and AM/PM into the available width.
                val timeFontSizeCorrected = (clockParams.textSize * fontSizeCorrectionFactor).roundToInt()
                // Layout text again with the new text size.
                val paddingCorrected = minPadding + (clockParams.textSize - timeFontSizeCorrected) / 2
                // The re-layout passes width 0, so the scaled size is bounded only by height.
                val correctedTimeParams = textSizeCalculator.layoutText(0,
                    textHeight,
                    "99:99", paddingCorrected)
                view.amPmParams = textSizeCalculator.layoutText(0, paddingCorrected * 2 + correctedTimeParams.textSize / 3,
                    "AM", paddingCorrected)
                view.clockParams = correctedTimeParams
            }
        }
        val temperatureMargin =
            context.resources.getDimensionPixelSize(R.dimen.small_clock_widget_temperature_left_margin)
        // The temperature width is what remains of the half width after the time-height box and
        // the margin. Its padding is an eighth of the box height. left is set after layout because
        // layoutText returns only top, size and bottom.
        val temperatureParams = textSizeCalculator.layoutText(
            if (width > 0) availableWidth() - textHeight - temperatureMargin else 0,
            textHeight,
            "+00",
            textHeight / 8
        )
        view.temperatureParams = temperatureParams
        temperatureParams.left = temperatureMargin
    }

    companion object {
        private const val TAG = "ClockSmallViewConfigurator"
    }
}
