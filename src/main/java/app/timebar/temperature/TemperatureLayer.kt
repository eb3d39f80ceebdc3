/*
 * Draws temperature labels along a time bar. For a time range it places labels at the forecast
 * minimum and maximum, then fills the free gaps with forecast temperatures interpolated at evenly
 * spaced x positions. doLayout hides every label, resets the name counter and reuses TextFields
 * named txt_0, txt_1 and so on, so labels not reused stay hidden. Model, unit and string changes
 * invalidate the layout while the layer is on stage; the unit and string ones are posted through
 * the thread controller. setTextStyle must be called before the first layout creates a label.
 */
package app.timebar.temperature

import app.core2.Config
import app.core2.logInfo
import app.core2.nowMillis
import app.time.DateTimeUtil
import app.time.TemperaturePoint as WeatherPoint
import kotlin.math.abs
import layout.LayoutContainer
import i18n.Strings
import platform.Platform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.getThreadController
import rs.lib.mp.pixi.setMultColor
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setX
import text2.FontStyle
import text2.TextField
import text2.TextFieldFactory
import units.UnitSystems
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.weather.TemperaturePointRange
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.yodata.YoNumber

class TemperatureLayer(private val timeBar: Layer) : LayoutContainer() {
    private var textStyle: FontStyle? = null
    /**
     * Reset each layout; every placed label takes the next name, so TextFields are reused across
     * layouts.
     */
    private var labelCounter = 0
    private var labelColor = 0xffffff
    /**
     * 1 for left-to-right, -1 for right-to-left text; placeLabels uses it to shift each label by
     * half its width.
     */
    private var direction = 1
    /**
     * Scratch number reused for each interpolation.
     */
    private val tempNumber = YoNumber()


    init {
        name = "temperatureLayer"
    }

    private val onModelChange = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val delta = (event as DeltaEvent).delta as LocationDelta
            // Relayout on a full, weather or location info change.
            if (delta.all || delta.weather != null || delta.info) {
                invalidateAll()
            }
        }
    }

    private val onUnitChange = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            getThreadController().post { invalidateAll() }
        }
    }

    private val onSettingChange = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            getThreadController().post { invalidateAll() }
        }
    }

    private fun findTemperatureRange(startGmt: Long, endGmt: Long): TemperaturePointRange? {
        val model = timeBar.momentModel
        val timeZone = timeBar.moment.timeZone
        // An empty or reversed range gives null, and the day model is applied before searching.
        return if (startGmt < endGmt) {
            model.day.apply()
            val range = model.day.findForecastTemperatureRangeGmtForGmtRange(startGmt, endGmt)
            range?.toLocalTime(timeZone)
            range
        } else {
            null
        }
    }

    private fun hideLabels() {
        // Every child is cast to TextField, so only TextFields may be added to this layer.
        for (i in 0 until children.size) {
            val label = getChildAt(i) as TextField
            label.setVisible(false)
        }
    }

    private fun addTemperatureLabels(start: Long, end: Long) {
        val dpiScale = requireStage().sceneTracker.dpiScale
        val timeZone = timeBar.moment.timeZone
        // Minimum spacing between labels: 57.5 units on large screens, 90 otherwise, times
        // dpiScale; at dpiScale 2 that is 115 or 180 px.
        var interval = 57.5f * dpiScale
        if (!Platform.FeatureFlags.isLargeScreen()) {
            interval = 90 * dpiScale
        }
        // timeZone is in hours; at 3 the shift is 10,800,000 ms, turning local start and end into
        // GMT.
        val timeZoneShift = (3600000L * timeZone).toLong()
        val range = findTemperatureRange(start - timeZoneShift, end - timeZoneShift)
        val labelList = ArrayList<TemperatureLabel>()
        if (range != null) {
            val min: WeatherPoint = range.min ?: throw IllegalStateException("Required value was null.")
            val max: WeatherPoint = range.max ?: throw IllegalStateException("Required value was null.")
            val t1: Long = min.time
            val t2: Long = max.time
            var label = TemperatureLabel(min.temperature, timeBar.timeToX(t1))
            var label2: TemperatureLabel? = null
            // A second label is made only when the temperatures differ and the two x positions are
            // more than one interval apart.
            if (max.temperature != min.temperature) {
                val x2 = timeBar.timeToX(t2)
                if (abs(x2 - label.x) > interval) {
                    label2 = TemperatureLabel(max.temperature, x2)
                    // Swapping keeps the list ordered by time, left to right.
                    if (t2 < t1) {
                        // swap
                        val label3: TemperatureLabel = label
                        label = label2
                        label2 = label3
                    }
                }
            }
            labelList.add(label)
            if (label2 != null) {
                labelList.add(label2)
            }
        }
        // fill the free space around the min/max labels with forecast temperatures
        var wx = 0f
        var xLeft = timeBar.timeToX(start)
        var mt: YoNumber = tempNumber
        val forecast = timeBar.model.weather.forecast
        val size = labelList.size
        var i = 0
        var labelIndex = 0
        // This walks size + 1 gaps: before each min/max label and after the last one up to end.
        // labelIndex is that label's index in labelList, and it moves forward as fill labels are
        // inserted before it.
        while (i <= size) {
            // wx is the left edge of the free space and never moves left.
            if (xLeft > wx) {
                wx = xLeft
            }
            val xRight = if (i == size) {
                timeBar.timeToX(end)
            } else {
                val label = labelList[labelIndex]
                // The next gap starts half an interval right of this label, and this gap ends half
                // an interval left of it.
                xLeft = label.x + interval / 2
                label.x - interval / 2
            }
            // A gap with no room is skipped, still stepping past its min or max label.
            if (xRight < wx) {
                labelIndex++
                i++
                continue
            }
            // Number of labels that fit; a 400 px gap with a 180 px interval gives 2.22, so 2
            // labels, at wx + 100 and wx + 300.
            val d = (xRight - wx) / interval
            val intervalCount = Math.floor(d.toDouble()).toInt()
            for (j in 0 until intervalCount) {
                val sx = wx + (xRight - wx) * ((j + 0.5f) / intervalCount)
                var t = timeBar.xToTime(sx)
                // The last slot can map just past the range end, so it is clamped to end.
                if (t > end) {
                    t = end
                }
                val gmt = t - timeZoneShift
                val weatherIndex = forecast.findForecastPointIndexForGmt(gmt)
                // A time with no forecast point gets no label.
                if (weatherIndex == -1) {
                    continue
                }
                var wi = forecast.getForecastIntervals()[weatherIndex] as WeatherInterval
                mt.setNumber(wi.weather.temperature)
                val value: Float
                if (wi.next != null) {
                    val current = wi
                    val next = current.next!!
                    // Fraction of the way through the interval; 30 minutes into a 60-minute
                    // interval gives 0.5.
                    val time = (gmt - current.start).toFloat()
                    val duration = (current.end - current.start).toFloat()
                    mt.interpolate(next.weather.temperature, time / duration)
                    value = mt.value
                } else {
                    value = wi.weather.temperature.value
                }
                val index = labelIndex
                // Inserting before the current min or max label keeps the list in x order.
                labelList.add(index, TemperatureLabel(value, sx))
                labelIndex++
            }
            // Steps past the min or max label that bounds this gap.
            labelIndex++
            i++
        }
        placeLabels(labelList)
    }

    private fun placeLabels(labels: ArrayList<TemperatureLabel>) {
        val count = labels.size
        for (i in 0 until count) {
            val label = labels[i]
            val name = "txt_" + this.labelCounter
            this.labelCounter++
            val tf = getOrCreateLabel(name)
            val value = label.value
            // A NaN value still uses up a name but leaves its field hidden.
            if (value.isNaN()) {
                tf.setVisible(false)
                continue
            }
            var s = UnitSystems.formatValue("temperature", value, false)
            if (!UnitSystems.getCurrent().hideDegreeSign()) {
                s += "°"
            }
            tf.text = s
            tf.setVisible(true)
            tf.setMultColor(this.color)
            var xf = label.x
            // Centers the text on the label's x, flipped for right-to-left text.
            xf -= tf.width * this.direction / 2
            // Label x is in time bar coordinates and is converted to this layer's own.
            tf.setX(timeBar.toLocalX(xf))
        }
    }

    private fun getOrCreateLabel(name: String): TextField {
        var tf = (getChildByNameOrNull(name) as TextField?)
        if (tf == null) {
            tf = (TextFieldFactory.createTextField(textStyle ?: throw IllegalStateException("Required value was null.")))
            tf.name = name
            addChild(tf!!)
        }
        return tf
    }

    override fun doLayout() {
        this.direction = if (Strings.isRtl) -1 else 1
        hideLabels()
        labelCounter = 0
        val dpiScale = requireStage().sceneTracker.dpiScale
        val moment = timeBar.moment
        val isToday = moment.isInCachedDay()
        val dayStart = moment.dayStartGmt
        // For today labels start one hour after now; otherwise at the day start. The range ends
        // one second before the next day starts.
        val start = if (isToday) DateTimeUtil.nowAtOffset(moment.timeZone) + 60 * 60 * 1000 else dayStart
        val dayEnd = dayStart + DateTimeUtil.MILLISECONDS_PER_DAY
        var end = dayEnd - 1000
        addTemperatureLabels(start, end)
        // On an extended bar today, a second pass fills the space past the day end, from 4 dp
        // right of it up to the right margin, if that span is not empty.
        if (timeBar.isExtended() && isToday) {
            val x1 = timeBar.timeToX(dayEnd) - timeBar.rightMargin + 4 * dpiScale
            val t1 = timeBar.xToTime(x1)
            val x2 = width - timeBar.rightMargin
            val t2 = timeBar.xToTime(x2)
            if (t1 < t2) {
                addTemperatureLabels(t1, t2)
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val t = nowMillis()
        timeBar.model.onChange.add(onModelChange)
        UnitSystems.changed.add(onUnitChange)
        Strings.changed.add(onSettingChange)
        // Elapsed time is logged only when Config.adsEnabled is set.
        if (Config.adsEnabled) logInfo("TemperatureLayer, enabled, ms=${nowMillis() - t}")
    }

    override fun doStageRemoved() {
        // Mirrors doStageAdded so no listener outlives the stage.
        timeBar.model.onChange.remove(onModelChange)
        UnitSystems.changed.remove(onUnitChange)
        Strings.changed.remove(onSettingChange)
        super.doStageRemoved()
    }

    override var color: Int
        get() = labelColor
        set(color) {
        // Setting the same color does nothing; otherwise existing labels are re-tinted, and new
        // ones take the color in placeLabels.
        if (this.labelColor == color) return
        this.labelColor = color
        var count = this.children.size
        for (i in 0 until count) {
            (getChildAt(i) as TextField).setMultColor(color)
        }
    }

    /**
     * Only labels created after this call use the new style.
     */
    fun setTextStyle(value: FontStyle?) {
        textStyle = value
    }
}
