/*
 * Seek bar with a floating label above the thumb, where each step stands for one LabeledValue.
 * setValues sets one step per value, then rebuildLabels measures the widest label and sets the
 * bar's margins so a label centered on either end fits. Each progress change re-inflates the label
 * into the badge section and shifts it to the thumb's x. Times map to fractional positions and
 * back by linear interpolation between neighbouring values' durationMs and scale. An external
 * listener gets the forwarded seek bar callbacks.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.ViewCompat
import model.LabeledValue
import app.util4.DisplayUtils
import app.util4.DrawableUtils
import yo.app.R
import kotlin.math.min

class SeekBarWithLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), OnSeekBarChangeListener {

    /**
     * Points at the label view currently shown; each updateLabelPosition replaces it.
     */
    private var progressLabel: TextView? = null
    private var labelText: String? = null
    private var values: List<LabeledValue> = emptyList()
    private var externalSeekBarListener: OnSeekBarChangeListener? = null
    /**
     * False while the user drags, so labels built during the drag stay invisible.
     */
    private var labelVisible = true

    init {
        initViews(context)
    }

    private val myBadgeSection: ViewGroup
        get() = findViewById(R.id.badge_section)

    val seekBar: SeekBar
        get() = findViewById(R.id.bar)

    val progress: Int
        get() = seekBar.progress

    /**
     * Distance from this layout's start edge to where the track starts: padding plus margin. For
     * example, padding 16 and margin 24 give 40.
     */
    val axisStart: Int
        get() {
            val lp = seekBar.layoutParams
            val start = ViewCompat.getPaddingStart(seekBar)
            return if (lp is MarginLayoutParams) {
                start + MarginLayoutParamsCompat.getMarginStart(lp)
            } else start
        }

    val axisEnd: Int
        get() {
            val lp = seekBar.layoutParams
            val end = ViewCompat.getPaddingEnd(seekBar)
            return if (lp is MarginLayoutParams) {
                end + MarginLayoutParamsCompat.getMarginEnd(lp)
            } else end
        }

    /**
     * Track length in pixels, which excludes padding; it is zero before layout.
     */
    val axisWidth: Int
        get() {
            val seekBar = this.seekBar
            return seekBar.width - (ViewCompat.getPaddingStart(seekBar) + ViewCompat.getPaddingEnd(seekBar))
        }

    fun getLabelForProgress(): String = labelForProgress(seekBar.progress)

    /**
     * One step per value: five values give max 4.
     */
    fun setValues(values: List<LabeledValue>) {
        this.values = values
        seekBar.max = values.size - 1
        rebuildLabels()
        invalidate()
    }

    /**
     * Sets each margin so that margin plus padding equals half the widest label. For example, a
     * widest label of 80 px and padding 16 give a margin of 24, so 40 px sits before the track
     * start.
     */
    private fun rebuildLabels() {
        if (values.isEmpty()) return
        // Measuring the longest label
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val tv = inflater.inflate(R.layout.view_seekbar_label, this, false) as TextView
        var maxWidth = 0
        var i = 0
        val n = values.size
        while (i < n) {
            tv.text = values[i].label
            tv.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            maxWidth = Math.max(maxWidth, tv.measuredWidth)
            i++
        }

        // Shrinking the seekBar bounds
        val halfMaxWidth = maxWidth / 2
        val lp = seekBar.layoutParams
        if (lp is MarginLayoutParams) {
            val start = ViewCompat.getPaddingStart(seekBar)
            val end = ViewCompat.getPaddingEnd(seekBar)
            MarginLayoutParamsCompat.setMarginStart(lp, halfMaxWidth - start)
            MarginLayoutParamsCompat.setMarginEnd(lp, halfMaxWidth - end)
            seekBar.layoutParams = lp
        }
        postInvalidate()
    }

    /**
     * Linear map of progress to track pixels: progress 1 of max 4 on a 400 px axis gives 100.
     */
    private fun progressToPixel(progress: Int): Int {
        val seekBar = this.seekBar
        val ratio = progress.toFloat() / seekBar.max
        return (ratio * axisWidth).toInt()
    }

    private fun initViews(context: Context) {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_seekbar_with_label, this, true)
        seekBar.setOnSeekBarChangeListener(this)
        progressLabel = findViewById(R.id.tv_progress)
        myBadgeSection.visibility = View.GONE
        seekBar.thumb = DrawableUtils.getTintedDrawableFromColorRes(context, R.drawable.ic_radar_thumb_circle, R.color.radar_progress_color)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Before layout the width is 0 and no label position can be worked out, so nothing is
        // done.
        if (seekBar.width == 0) return
        labelText = labelForProgress(progress)
        updateLabelPosition(progress)
        // Posted, so the external listener runs after this callback and the label update return.
        post { externalSeekBarListener?.onProgressChanged(seekBar, progress, fromUser) }
    }

    /**
     * Inflates a new label each time instead of moving the old one, so its width always matches
     * the new text.
     */
    private fun updateLabelPosition(progress: Int) {
        // Remove previous label
        myBadgeSection.removeAllViews()

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val tv = inflater.inflate(R.layout.view_seekbar_label, this, false) as TextView
        val pixelLocation = progressToPixel(progress)

        tv.text = labelText
        tv.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        val halfLabelWidth = tv.measuredWidth / 2

        // Both ends use the axis edges directly, while other steps add the thumb's pixel offset;
        // each sum also subtracts half the label width to center the label.
        val translationX: Int =
            if (progress == 0) {
                DisplayUtils.sumIntsWithSign(DisplayUtils.isRtl(this), axisStart, -halfLabelWidth)
            } else if (progress == seekBar.max) {
                DisplayUtils.sumIntsWithSign(DisplayUtils.isRtl(this), axisStart, axisWidth, -halfLabelWidth)
            } else {
                DisplayUtils.sumIntsWithSign(DisplayUtils.isRtl(this), axisStart, pixelLocation, -halfLabelWidth)
            }
        tv.translationX = translationX.toFloat()
        // INVISIBLE keeps the label's space in the layout while it is hidden during a drag.
        tv.visibility = if (labelVisible) View.VISIBLE else View.INVISIBLE
        progressLabel = tv
        myBadgeSection.addView(tv)
        myBadgeSection.visibility = View.VISIBLE
        invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        labelVisible = false
        val l = externalSeekBarListener
        l?.onStartTrackingTouch(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        labelVisible = true
        progressLabel?.visibility = View.VISIBLE
        val l = externalSeekBarListener
        l?.onStopTrackingTouch(seekBar)
    }

    /**
     * Setting an unchanged progress on a SeekBar fires no change callback, so the label is
     * repositioned here in that case.
     */
    fun setProgress(progress: Int) {
        val newLabel = labelForProgress(progress)
        val curProgress = seekBar.progress
        setProgressWithLabel(newLabel, progress)
        if (curProgress == progress) {
            updateLabelPosition(progress)
        }
    }

    protected fun setProgressWithLabel(text: String?, progress: Int) {
        labelText = text
        seekBar.progress = progress
    }

    /**
     * Interpolates between the two values whose durationMs bracket the time. With times 0 and
     * 600000 and scales 0 and 1, time 150000 gives 0.25. Returns 0 when the list is empty or the
     * time is outside every interval.
     */
    fun timeToPosition(time: Long): Float {
        if (values.isEmpty()) return 0f
        var i = 0
        val n = values.size - 1
        while (i < n) {
            val minLeft = values[i]
            val minRight = values[i + 1]
            val leftTime = minLeft.durationMs
            val rightTime = minRight.durationMs
            if (time >= leftTime && time <= rightTime) {
                val leftVal = minLeft.scale
                val rightVal = minRight.scale
                val posOnIntervalPx = (leftVal + (time - leftTime).toFloat() / (rightTime - leftTime) * (rightVal - leftVal))
                return posOnIntervalPx
            }
            i++
        }
        return 0f
    }

    /**
     * Converts track pixels to a step, truncating and capping at max. With a 400 px axis and max
     * 4, each step is 100 px, so x 250 gives 2.
     */
    fun xToProgress(x: Float): Int {
        val pixelsPerProgressUnit = axisWidth.toFloat() / seekBar.max
        val smoothX = min(seekBar.max.toFloat(), x / pixelsPerProgressUnit)
        return smoothX.toInt()
    }

    /**
     * The fraction inside the interval is rounded to whole percent. With scales 0 and 1 and times
     * 0 and 600000, position 0.333 gives 33, so 198000. Returns -1 when the list is empty or no
     * interval holds the position.
     */
    fun positionToTime(position: Float): Long {
        if (values.isEmpty()) return -1
        var i = 0
        val n = values.size - 1
        while (i < n) {
            val left = values[i]
            // The pre-increment both picks the right neighbour and advances the loop, so the
            // continue below still moves forward.
            val right = values[++i]
            val leftVal = left.scale
            val rightVal = right.scale
            if (!(position >= leftVal && position <= rightVal)) continue
            val rightTime = right.durationMs
            val t = Math.round((position - leftVal) / (rightVal - leftVal) * 100)
            val leftTime = left.durationMs
            return leftTime + (rightTime - leftTime) * t / 100
        }
        return -1
    }

    /**
     * Falls back to the number itself when there is no value for the step.
     */
    private fun labelForProgress(progress: Int): String {
        return if (progress < values.size) values[progress].label else progress.toString()
    }

    var extSeekBarChangeListener: OnSeekBarChangeListener?
        get() = externalSeekBarListener
        set(listener) {
            externalSeekBarListener = listener
        }

    /**
     * Runs the same path as a real drag start, hiding labels and notifying the external listener.
     */
    fun startTrackingTouch() {
        onStartTrackingTouch(seekBar)
    }

    fun stopTrackingTouch() {
        onStopTrackingTouch(seekBar)
    }

    // The names the radar timeline uses.
    fun progressToTime(position: Float): Long = positionToTime(position)
    fun timeToProgress(time: Long): Float = timeToPosition(time)
    fun pixelsToProgress(x: Int): Int = xToProgress(x.toFloat())

    /**
     * Back to the first value.
     */
    fun reset() = setProgress(0)

    /**
     * Lays the labels out again, for the current progress.
     */
    fun refresh() {
        // Re-measures the labels, and repositions the current one only after layout, when the
        // width is known.
        rebuildLabels()
        if (seekBar.width != 0) updateLabelPosition(seekBar.progress)
    }

    /**
     * Does not rebuild labels or check the value count.
     */
    fun setMax(max: Int) {
        seekBar.max = max
    }
}
