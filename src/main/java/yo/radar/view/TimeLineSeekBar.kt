/*
 * A frame layout that combines a seek bar, a row of time labels under it, a strip of weather
 * cells, two spinners and two retry buttons, and shows or hides them according to a ViewState.
 * setValues stores the chart values and flags a rebuild, and the next onLayout runs buildCells.
 * buildCells places the start, default and end labels and fills the gaps with evenly spaced,
 * rounded intermediate times, and rebuildTimeLine then inflates them. This view is registered as
 * seekBarWithLabel's extSeekBarChangeListener, so progress changes add a hover label and hide
 * default labels that collide with it before reaching the ProgressListener. Tapping a label or
 * calling seekToTouch moves the seek bar and reports the change as user input.
 */
package yo.radar.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import chart.ChartValue
import app.util3.Utils as Checks
import app.core2.Config
import app.core2.CrashReporter
import i18n.Strings
import app.logging.DebugLog
import rs.lib.mp.event.EventSignal
import app.clock.TextSizeCalculator
import app.time.DateTimeUtil
import time.TimeFormatterFactory
import ui.ViewColors
import ui.ViewUtils
import app.util4.DisplayUtils
import yo.app.R
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class TimeLineSeekBar : FrameLayout, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Last state passed to setState; the retry click handlers check it before dispatching.
     */
    private var state: ViewState? = null
    private var progressListener: ProgressListener? = null

    /**
     * Dispatched once per press of the main retry button while in ERROR; cleared when the view is
     * detached.
     */
    @JvmField
    val retryEvent = EventSignal<Any>()

    /**
     * Dispatched once per press of the weather retry button while in ERROR_LOADING_WEATHER;
     * cleared on detach.
     */
    @JvmField
    val weatherRetryEvent = EventSignal<Any>()

    /**
     * Off-screen TextViews, never added to the hierarchy, that createLabelPosition and buildCells
     * use only to measure label widths.
     */
    private var measureLabel: TextView? = null
    private var measureDayLabel: TextView? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    @SuppressLint("InflateParams")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        val inflater = LayoutInflater.from(context)
        // Attaching to this is what lets the findViewById getters below resolve the seek bar, time
        // line and buttons.
        inflater.inflate(R.layout.view_time_line_seekbar, this, true)

        myRetryButton.text = Strings.localized("Retry")

        myRetryButton.setOnClickListener {
            // The button is disabled after the first press, so repeated taps cannot dispatch
            // twice; setState re-enables it.
            Checks.failIfFalse(ViewState.ERROR == state, "Invalid state")
            myRetryButton.isEnabled = false
            retryEvent.dispatch(null)
        }

        ViewColors.applyColor(myProgressBar, R.color.radar_progress_color)

        seekBarWithLabel.extSeekBarChangeListener = this

        // An invisible placeholder label, so the time-line row keeps a label's height before any
        // values arrive; rebuildTimeLine later removes it.
        val timeLineItem = inflater.inflate(R.layout.view_time_line_item, this, false) as TextView
        timeLineItem.text = "00:00"
        timeLineItem.visibility = INVISIBLE
        myTimeLine.addView(timeLineItem)

        // The weather cells take the seek bar's horizontal padding so that they line up with the
        // seek axis.
        weatherCellsBar.setPadding(seekBarWithLabel.paddingLeft, 0, seekBarWithLabel.paddingRight, 0)
        ViewColors.applyColor(myWeatherCellsBarProgress, R.color.radar_progress_color)
        myWeatherCellsBarProgress.visibility = GONE

        myWeatherRetryButton.text = Strings.localized("Retry")

        myWeatherRetryButton.setOnClickListener {
            Checks.failIfFalse(ViewState.ERROR_LOADING_WEATHER == state, "Invalid state")
            myWeatherRetryButton.isEnabled = false
            weatherRetryEvent.dispatch(null)
        }

        measureLabel = inflater.inflate(R.layout.view_time_line_item, this, false) as TextView
        measureDayLabel = inflater.inflate(R.layout.view_time_line_day_item, this, false) as TextView

        // Starts with only the spinner shown, until the owner reports another state.
        setState(ViewState.LOADING)
    }

    // Rounding mode to show labels under the time value
    private var roundingMode = 1

    /**
     * Index in myValues of the first selected value, set by buildCells; updateHoverCell shows no
     * hover label at this index because a default label already sits there.
     */
    private var defaultIndex: Int = 0

    /**
     * These getters call findViewById on every access instead of caching the views.
     */
    val weatherCellsBar: WeatherCellsBar
        get() = findViewById(R.id.icons)

    val seekBarWithLabel: SeekBarWithLabel
        get() = findViewById(R.id.seek_bar)

    private val myProgressBar: ProgressBar
        get() = findViewById(R.id.progress_bar)

    private val myRetryButton: Button
        get() = findViewById(R.id.retry)

    private val myTimeLine: ViewGroup
        get() = findViewById(R.id.time_line)

    private val myWeatherCellsBarProgress: ProgressBar
        get() = findViewById(R.id.weather_progress_bar)

    private val myWeatherRetryButton: Button
        get() = findViewById(R.id.weather_retry)


    /**
     * Set by setValues and cleared by onLayout after buildCells, so the cells are rebuilt once per
     * new value list and only when sizes are known.
     */
    private var needsLayout: Boolean = false
    /**
     * Negative progress throws. The call is posted to the seek bar's queue, so it runs later on
     * the UI thread and not in this call.
     */
    fun setProgress(progress: Int) {
        if (progress < 0) {
            throw RuntimeException("Invalid progress value $progress")
        }
        seekBarWithLabel.post { seekBarWithLabel.setProgress(progress) }
    }

    /**
     * Every child is first hidden and both retry buttons are re-enabled, then the branch below
     * shows only what the new state needs.
     */
    fun setState(state: ViewState) {
        DebugLog.verboseLog(TAG, "setState: %s", state)
        myProgressBar.visibility = INVISIBLE
        seekBarWithLabel.visibility = INVISIBLE
        myTimeLine.visibility = INVISIBLE
        weatherCellsBar.visibility = INVISIBLE
        myWeatherCellsBarProgress.visibility = GONE
        myRetryButton.isEnabled = true
        myRetryButton.visibility = GONE
        myWeatherRetryButton.isEnabled = true
        myWeatherRetryButton.visibility = GONE

        when (state) {
            ViewState.ERROR ->
                myRetryButton.visibility = VISIBLE

            ViewState.LOADING -> {
                myProgressBar.visibility = VISIBLE
                weatherCellsBar.populateSample()
            }

            else -> {
                // This branch covers LOADING_WEATHER, ERROR_LOADING_WEATHER and LOADED. In all
                // three the seek bar and time line are shown, but the weather cells are visible
                // only when LOADED.
                myProgressBar.visibility = GONE
                seekBarWithLabel.visibility = VISIBLE
                myTimeLine.visibility = VISIBLE
                ViewUtils.setVisibleOrInvisible(weatherCellsBar, state == ViewState.LOADED)
                if (state == ViewState.ERROR_LOADING_WEATHER) {
                    // The weather retry button is made as tall as the weather bar, with its text
                    // fitted to a third of that height, so it takes the bar's place. This uses the
                    // bar's current measured height.
                    val bounds = TextSizeCalculator(context).layoutText(0, weatherCellsBar.height / 3, myWeatherRetryButton.text.toString(), 0)
                    val layoutParams = myWeatherRetryButton.layoutParams
                    layoutParams.height = weatherCellsBar.height
                    myWeatherRetryButton.layoutParams = layoutParams
                    myWeatherRetryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, bounds.textSize.toFloat())
                    myWeatherRetryButton.includeFontPadding = false
                }
                if (state != ViewState.LOADED) {
                    weatherCellsBar.populateSample()
                }
                ViewUtils.setVisibleOrGone(myWeatherRetryButton, state == ViewState.ERROR_LOADING_WEATHER)
                ViewUtils.setVisibleOrGone(myWeatherCellsBarProgress, state == ViewState.LOADING_WEATHER)
            }
        }

        this.state = state
    }

    /**
     * The cells are not built here. requestLayout leads to onLayout, which runs buildCells once
     * sizes are known.
     */
    fun setValues(values: List<ChartValue>) {
        seekBarWithLabel.setValues(values)
        myValues = values
        needsLayout = true
        requestLayout()
    }

    fun resetSeekBar() {
        seekBarWithLabel.reset()
    }

    fun refreshSeekBar() {
        seekBarWithLabel.refresh()
    }

    fun setMax(max: Int) {
        seekBarWithLabel.setMax(max)
    }

    fun setRoundingMode(roundingMode: Int) {
        this.roundingMode = roundingMode
    }

    /**
     * Label for the current seek position, or null when that position already has a default label;
     * rebuildTimeLine draws it first.
     */
    private var hoverCell: TimeCell? = null

    /**
     * Values last given to setValues; a seek bar progress is used as an index into this list.
     */
    private var myValues: List<ChartValue> = emptyList()

    /**
     * Cells in left-to-right time order. The same indices are used in labelPositions, and as the
     * view tag in onClick.
     */
    private var cells: List<TimeCell> = emptyList()

    private var labelPositions: List<LabelPosition> = emptyList()

    @Suppress("PrivatePropertyName")
    private class LabelPosition {
        /**
         * The position relative to the parent in axis coordinates.
         */
        var x: Float = 0.toFloat()
        /**
         * Layout resource used to inflate the label.
         */
        var layoutRes: Int = 0

        /**
         * In pixels.
         */
        var width: Float = 0.toFloat()
    }

    /**
     * One label on the time line. value is null only for intermediate cells added by
     * insertIntermediateCells, and fraction is the position along the axis, from 0 to 1.
     */
    private class TimeCell {
        val value: ChartValue?
        val time: Long
        val fraction: Float
        val label: String
        val isDay: Boolean = false

        constructor(fraction: Float, label: String, value: ChartValue, time: Long) {
            this.fraction = fraction
            this.label = label
            this.value = value
            this.time = time
        }

        constructor(fraction: Float, label: String, time: Long) {
            this.fraction = fraction
            this.label = label
            this.value = null
            this.time = time
        }

    }

    /**
     * Passed as the second argument to DateTimeUtil.toLocal for every label time. It is public and
     * set from outside this view.
     */
    @JvmField
    var progressFraction: Float = 0.toFloat()

    /**
     * Splits the span between the two cells' value positions into num + 1 equal steps. For
     * example, left 0.0, right 0.5 and num 4 give dx 0.1 and cells at 0.1, 0.2, 0.3 and 0.4. It
     * does nothing if either cell has no value.
     */
    private fun insertIntermediateCells(cells: MutableList<TimeCell>, num: Int, left: TimeCell, right: TimeCell) {
        val leftFraction = left.value?.position ?: return
        val rightFraction = right.value?.position ?: return
        val dx = (rightFraction - leftFraction) / (num + 1)
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

        for (i in 1..num) {
            val fraction = leftFraction + dx * i
            var time = seekBarWithLabel.progressToTime(fraction)
            var newFraction = fraction

            // Mode 1 rounds to the nearest hour in UTC, so 14:40 becomes 15:00 and 14:20 becomes
            // 14:00. The fraction is left unchanged, so the label stays at the unrounded position.
            if (roundingMode == 1) {
                calendar.timeInMillis = time
                val minuteOfHour = calendar.get(Calendar.MINUTE)
                calendar.set(Calendar.MINUTE, 0)
                if (minuteOfHour > 30) {
                    calendar.add(Calendar.HOUR, 1)
                }
                time = DateTimeUtil.toLocal(calendar.timeInMillis, progressFraction)
            } else {
                // Any other mode rounds up to the next half or full hour, so 14:10 becomes 14:30
                // and 14:45 becomes 15:00. The fraction is recomputed from the new time; minutes 0
                // and 30 keep both time and fraction.
                val minuteOfHour = DateTimeUtil.getMinuteOfHour(time)

                if (minuteOfHour in 1..29) {  // round up to the half hour
                    time += TimeUnit.MINUTES.toMillis((30 - minuteOfHour).toLong())
                    newFraction = seekBarWithLabel.timeToProgress(time)
                } else if (minuteOfHour in 31..59) {  // round up to the full hour
                    time += TimeUnit.MINUTES.toMillis((60 - minuteOfHour).toLong())
                    newFraction = seekBarWithLabel.timeToProgress(time)
                }
                time = DateTimeUtil.toLocal(time, progressFraction)
            }

            val label = formatTime(time)
            val cell = TimeCell(newFraction, label, time)
            // Each new cell goes just before right, so cells added in this loop stay in ascending
            // order. indexOf finds right by equality, and TimeCell does not override equals.
            cells.add(cells.indexOf(right), cell)
        }
    }

    /**
     * Measures the label text with unspecified size specs and centres it on its axis point. For
     * example, with axis width 300, fraction 0.5 and label width 40, the pixel offset is
     * round(150) and the label is shifted by -20. Fractions 0 and 1 use the exact axis ends, which
     * avoids rounding.
     */
    private fun createLabelPosition(cell: TimeCell): LabelPosition {
        var tv = measureLabel ?: error("Required value was null.")
        if (cell.isDay) {
            tv = measureDayLabel ?: error("Required value was null.")
        }
        tv.text = cell.label
        tv.measure(0, 0)
        val parentW = seekBarWithLabel.axisWidth
        val labelW = tv.measuredWidth
        val labelOffset = labelW / 2
        val start = seekBarWithLabel.axisStart
        val isRtl = DisplayUtils.isRtl(this)
        val x: Int

        // The label is centered on its axis position, so half of its width is subtracted.
        if (cell.fraction == 0f) {
            x = DisplayUtils.sumIntsWithSign(isRtl, start, -labelOffset)
        } else if (cell.fraction == 1f) {
            x = DisplayUtils.sumIntsWithSign(isRtl, start, parentW, -labelOffset)
        } else {
            val progress = Math.round(cell.fraction * parentW)
            x = DisplayUtils.sumIntsWithSign(isRtl, start, progress, -labelOffset)
        }

        return LabelPosition().apply {
            this.x = x.toFloat()
            width = DisplayUtils.sumFloatsWithSign(isRtl, Math.abs(this.x), labelW.toFloat()).toFloat()
            layoutRes = if (cell.isDay) R.layout.view_time_line_day_item else R.layout.view_time_line_item
        }
    }

    /**
     * progress is an index into myValues. Its position is progress / (size - 1); for example,
     * index 3 of 7 values gives 0.5. An empty list is reported to CrashReporter but does not
     * throw, and it yields no hover cell.
     */
    private fun updateHoverCell(progress: Int) {
        if (myValues.isEmpty()) {
            CrashReporter.logException(IllegalStateException("myValues are empty, while reflecting the progress"))
        }

        hoverCell = if (progress == 0 || progress == myValues.size - 1 || progress == defaultIndex || myValues.isEmpty()) {
            // we do not show hover cells that overlap with default cells of the timeline.
            null
        } else {
            val value = myValues[progress]
            val position = progress.toFloat() / (myValues.size - 1).toFloat()

            TimeCell(position, seekBarWithLabel.getLabelForProgress(), value, DateTimeUtil.toLocal(value.time, progressFraction))
        }

        rebuildTimeLine()
    }

    /**
     * The labels overlap unless one of them, together with the gap, ends before the other starts.
     */
    private fun overlaps(a: LabelPosition, b: LabelPosition, minHGap: Int): Boolean {
        // In left-to-right layout, two labels are apart when a's far edge plus the gap lies before
        // b.x, or when a.x minus the gap lies past b's far edge. Right-to-left mirrors these
        // comparisons.
        val isRtl = DisplayUtils.isRtl(this)
        val minHGapF = minHGap.toFloat()

        if (isRtl) {
            if (!(a.x + minHGapF < b.width) && !(a.width - minHGapF > b.x)) {
                return true
            }
        } else {
            if (!(a.width + minHGapF < b.x) && !(a.x - minHGapF > b.width)) {
                return true
            }
        }

        return false
    }

    /**
     * Re-creates the timeline labels: the hover label, if any, and the default labels
     * that do not overlap with it.
     */
    private fun rebuildTimeLine() {
        // This also removes the placeholder label added in the constructor. Before the first
        // buildCells the row is left empty.
        myTimeLine.removeAllViews()

        if (labelPositions.isEmpty()) {
            return
        }

        val inflater = LayoutInflater.from(context)
        var hoverLabelPosition: LabelPosition? = null

        if (hoverCell != null) {
            hoverLabelPosition = createLabelPosition(hoverCell!!)
            val hoverText = inflater.inflate(R.layout.view_time_line_item, this, false) as TextView
            hoverText.text = hoverCell!!.label
            hoverText.translationX = hoverLabelPosition.x
            if (Config.debugMode) {
                // In debug mode the hover label gets a translucent background.
                hoverText.setBackgroundColor(0x55ff0000)
            }
            myTimeLine.addView(hoverText)
        }

        val minLabelGap = context.resources.getDimensionPixelSize(R.dimen.base_content_margin)

        for (labelIndex in labelPositions.indices) {
            val labelPosition = labelPositions[labelIndex]

            // default labels overlapping with the hover label are skipped
            if (hoverLabelPosition != null && overlaps(hoverLabelPosition, labelPosition, minLabelGap)) {
                continue
            }

            val v = inflater.inflate(labelPosition.layoutRes, this, false) as TextView
            // labelIndex is also an index into cells, because buildCells fills both lists from the
            // same cell list. The tag carries it to onClick.
            v.text = cells[labelIndex].label
            v.tag = labelIndex
            v.translationX = labelPosition.x
            v.setOnClickListener(this)

            myTimeLine.addView(v)
        }
    }

    /**
     * Builds time distance between left and right edge of the timeline.
     *
     * The algorithm is this:
     * - render the edge cells
     * - choose the first selected cell as the default one
     * - where the gap between neighbouring cells leaves room for more labels, add intermediate cells.
     */
    private fun buildCells() {
        // At least one value must exist and one must be selected. If none is selected,
        // indexOfFirst returns -1 and values[-1] throws. The list starts as start, default and end
        // cells at fractions 0, the default position and 1.
        val values = myValues
        val minLabelGap = context.resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val cells = ArrayList<TimeCell>()
        val labelPositions = ArrayList<LabelPosition>()

        run {
            val startValue = values[0]
            val startCell = TimeCell(0f, startValue.label, startValue, DateTimeUtil.toLocal(startValue.time, progressFraction))
            cells.add(startCell)
        }

        defaultIndex = values.indexOfFirst { it.selected }
        val defaultValue = values[defaultIndex]

        run {
            val endValue = values[values.size - 1]
            val defaultCell = TimeCell(defaultValue.position, defaultValue.label, defaultValue, DateTimeUtil.toLocal(defaultValue.time, progressFraction))
            cells.add(defaultCell)
            val endCell = TimeCell(1f, endValue.label, endValue, DateTimeUtil.toLocal(endValue.time, progressFraction))
            cells.add(endCell)
        }

        val leftEdgeCell = cells[0]
        val defaultCell = cells[1]
        val rightEdgeCell = cells[2]

        // This is the same list that insertIntermediateCells fills below, so this.cells sees the
        // inserted cells.
        this.cells = cells

        run {
            val tv = measureLabel ?: error("Required value was null.")
            // A slot is sized for the widest expected label plus the gap. For example, a 60 px
            // label and a 16 px gap give a 76 px slot, so a 300 px free span holds 300 / 76 = 3
            // intermediates.
            tv.text = MAX_SIZED_TEXT
            tv.measure(0, 0)

            // Whether there's enough gap between the leftmost and first default value.
            val slotWidth = tv.measuredWidth + minLabelGap
            val labelPosition1 = createLabelPosition(leftEdgeCell)
            val defaultLabelPosition = createLabelPosition(defaultCell)
            // The free span runs from the left edge label's far edge to the start of the default
            // label.
            val difference = Math.abs(defaultLabelPosition.x - labelPosition1.width)

            if (Math.round(difference) / slotWidth > 0) {
                insertIntermediateCells(cells, Math.round(difference) / slotWidth, leftEdgeCell, defaultCell)
            }

            // Whether there's enough gap between the first default, any potentially existing intermediates
            // and the rightmost value.
            val labelPosition2 = createLabelPosition(defaultCell)
            val rightEdgeLabelPosition = createLabelPosition(rightEdgeCell)
            val difference1 = Math.abs(rightEdgeLabelPosition.x - labelPosition2.width)
            val intermediateCount = difference1.roundToInt() / slotWidth
            if (intermediateCount > 0) {
                insertIntermediateCells(cells, intermediateCount, defaultCell, rightEdgeCell)
            }
        }

        // Positions are measured only after all insertions, so each cell in cells has an entry at
        // the same index.
        labelPositions.clear()
        for (cell in cells) {
            labelPositions.add(createLabelPosition(cell))
        }

        this.labelPositions = labelPositions

        // selectedIndex becomes the index in cells of the first cell whose value is selected, or
        // -1 if there is none.
        var index = -1

        for (i in cells.indices) {
            val cell = cells[i]
            if (cell.value != null && cell.value!!.selected) {
                index = i
                break
            }
        }

        selectedIndex = index
        rebuildTimeLine()
    }

    fun getProgressChangeListener() = progressListener

    fun setProgressChangeListener(progressListener: ProgressListener?) {
        this.progressListener = progressListener
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // There is nothing to rebuild: no new values, and no labels yet.
        if (!needsLayout && myTimeLine.childCount == 0) {
            // if the layout is called during the creation, the values might be not set yet
            return
        }

        if (needsLayout) {
            buildCells()
            needsLayout = false
        }
    }

    /**
     * The hover label is rebuilt before the listener is told, so the time line already matches the
     * new progress.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        updateHoverCell(progress)

        progressListener?.onProgressChanged(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        DebugLog.verboseLog(TAG, "onStartTrackingTouch: progress=%d", seekBar.progress)
        progressListener?.onStartTrackingTouch2(seekBar)
    }

    /**
     * The tapped label's centre pixel is converted back into progress. The listener then gets a
     * user change followed by a stop, with no matching start call.
     */
    override fun onClick(v: View) {
        if (v is TextView) {
            val index = v.tag as Int
            val center = v.x.toInt() + v.width / 2
            val progress = seekBarWithLabel.pixelsToProgress(center)

            DebugLog.verboseLog(TAG, "onClick: picked progress %d for timeline position %d", progress, index)

            seekBarWithLabel.setProgress(progress)
            progressListener?.onProgressChanged(seekBarWithLabel.seekBar, progress, true)
            progressListener?.onStopTrackingTouch(seekBarWithLabel.seekBar)
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        DebugLog.verboseLog(TAG, "onStopTrackingTouch: progress=%d", seekBar.progress)
        progressListener?.onStopTrackingTouch(seekBar)
    }

    /**
     * Clearing the retry signals drops the subscribers' listeners when the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        retryEvent.clear2()
        weatherRetryEvent.clear2()
        super.onDetachedFromWindow()
    }

    @Suppress("ConvertTwoComparisonsToRangeCheck")
    fun seekToTouch(ev: MotionEvent) {
        val seekBarPos = IntArray(2)
        seekBarWithLabel.seekBar.getLocationOnScreen(seekBarPos)
        val axisStart = seekBarWithLabel.seekBar.paddingLeft

        val position = if (ev.rawX <= seekBarPos[0] + axisStart)
            if (DisplayUtils.isRtl(this)) seekBarWithLabel.axisWidth else 0
        else if (ev.rawX >= seekBarPos[0] + seekBarWithLabel.axisWidth)
            if (DisplayUtils.isRtl(this)) 0 else seekBarWithLabel.axisWidth
        else {
            if (DisplayUtils.isRtl(this)) {
                // In right-to-left layout the offset is measured from the seek bar's right edge
                // and comes out negative, which is why Math.abs is applied below.
                seekBarPos[0] += seekBarWithLabel.seekBar.width
            }
            Math.round(ev.rawX) - (seekBarPos[0])
        }

        val progress = seekBarWithLabel.pixelsToProgress(Math.abs(position))
        seekBarWithLabel.setProgress(progress)
        progressListener?.onProgressChanged(seekBarWithLabel.seekBar, progress, true)
    }

    /**
     * Compares raw screen coordinates with the button's global visible rect, and only while the
     * button is actually shown.
     */
    fun isTouchOnWeatherRetry(ev: MotionEvent): Boolean {
        if (!ViewUtils.isShownOnScreen(myWeatherRetryButton)) {
            return false
        }
        val rect = Rect()
        return myWeatherRetryButton.getGlobalVisibleRect(rect) && rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    enum class ViewState {
        LOADING, ERROR, LOADING_WEATHER, ERROR_LOADING_WEATHER, LOADED
    }

    /**
     * Receives progress events forwarded from the seek bar, as well as the synthetic ones from
     * onClick and seekToTouch.
     */
    interface ProgressListener {
        fun onStartTrackingTouch2(seekBar: SeekBar)
        fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
        fun onStopTrackingTouch(seekBar: SeekBar)
    }

    private var selectedIndex: Int = 0

    companion object {

        /**
         * Used only as sample text to measure one label slot in buildCells.
         */
        private const val MAX_SIZED_TEXT = "99:99 AM"
        private const val TAG = "YoRadar::TimeLineSeekBar"

        /**
         * A whole hour is shown in short form when the formatter is not the default one; every
         * other time uses the full format.
         */
        fun formatTime(time: Long): String {
            val formatter = TimeFormatterFactory.getFormatter()

            return if (!formatter.isDefault && DateTimeUtil.getMinuteOfHour(time) == 0) {
                formatter.formatShort(time)
            } else {
                formatter.format(time, false, false)
            }
        }
    }
}
