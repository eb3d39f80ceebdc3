/*
 * Shows a digital clock of hour, colon, minutes, an optional am/pm label and an optional date
 * line, all drawn from the given moment's local time. Being added to a stage subscribes every
 * listener, creates the text fields on the first add only, then starts the seconds ticker and
 * refreshes the text. Removal unsubscribes the same listeners and stops both timers. The
 * one-second timer re-runs the refresh and re-decides the colon each tick, while the 16 ms frame
 * timer only spins the colon during second 59. `doLayout` centres the time row and places the
 * am/pm label and date around it.
 */
package app.ui3

import app.core2.Callback2
import app.core2.Config
import app.core2.nowMillis
import app.locale.AppStartup
import i18n.Strings
import app.time.DateTimeUtil
import app.time.DelayTimer
import app.time.TimeServices
import app.time.TimeText
import layout.LayoutContainer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import text2.TextField
import text2.TextFieldFactory
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor

class DigitalClockWidget(private val moment: Moment): LayoutContainer() {
    private var layoutMode = 0
    private var initialized = false
    private var showDate: Boolean = false
    private var highlighted: Boolean = false
    private lateinit var leftText: TextField
    private lateinit var rightText: TextField
    private lateinit var columnText: TextField
    private lateinit var ampmText: TextField
    private lateinit var dateText: TextField
    private var lastTickTime = 0L
    private var showAmPm: Boolean = true
    /**
     * Fires every 1000 ms while ticking, and its listener restarts it on each tick through
     * `updateSecondsTicker`.
     */
    private val secondTimer = DelayTimer(1000)
    /**
     * Drives the colon spin frame by frame, and runs only between `updateColumn` starting it at
     * second 59 and the next `updateColumn` stopping it.
     */
    private var frameTimer = DelayTimer(16)
    private var active: Boolean = true
    private val rotationListener = EventListener<Event> {
        // Gives one full turn of 2π for each second since `lastTickTime`, so after 250 ms the
        // angle is about 1.57.
        val a = ((nowMillis() - lastTickTime) / 1000f * 6.283185307179586).toFloat()
        columnText.rotation = a
    }

    private val threadListener = EventListener<Any> {
        // Posts the refresh through `threadController` rather than calling `refreshTime` in this
        // listener.
        threadController.post(ClockRefreshAction(this))
    }

    private val refreshListener = EventListener<Event> {
        threadController.post(ClockRefreshTask(this))
    }

    /**
     * Subscribed to `secondTimer`, so it runs once per second tick, not once per minute.
     */
    private val minuteListener = EventListener<Event> {
        refreshTime()
        updateSecondsTicker()
    }

    private val timeListener = EventListener<Event> {
        refreshTime()
        updateSecondsTicker()
    }

    private val layoutListener = EventListener<Event> {
        applyColorAndAlpha()
    }

    /**
     * Every call first resets the colon to visible, unrotated and not spinning. It stays shown on
     * even seconds or when forced, spins on second 59 and is hidden on every other odd second. For
     * example, 14 shows it, 13 hides it and 59 starts the spin.
     */
    private fun updateColumn(second: Int, forceDisplay: Boolean) {
        val showColumn = second % 2 == 0 || forceDisplay
        columnText.isVisible = true
        columnText.rotation = 0f
        frameTimer.stop()
        if (!showColumn) {
            // odd second while ticking: spin on the last second, hide otherwise
            if (second == 59) {
                lastTickTime = nowMillis()
                frameTimer.start()
            } else {
                columnText.isVisible = false
            }
        }
    }

    private fun applyTextColors() {
        // The highlight style replaces both the primary and secondary styles only when the date is
        // shown and the widget is highlighted at the same time.
        val theme = requireStage().style.theme
        var primaryStyle = theme.primaryStyle
        var secondaryStyle = theme.secondaryStyle
        if (showDate && highlighted) {
            primaryStyle = theme.highlightStyle
            secondaryStyle = primaryStyle
        }

        leftText.style = primaryStyle
        columnText.style = primaryStyle
        rightText.style = primaryStyle
        ampmText.style = secondaryStyle
    }

    private fun applyColorAndAlpha() {
        val style = requireStage().style
        // A color of -1 and a NaN alpha both mean the style sets no value, and the fields then
        // keep what they already have.
        val color = style.getIntValue("color")
        if (color != -1) {
            leftText.multColor = color
            columnText.multColor = color
            rightText.multColor = color
            ampmText.multColor = color
            if (dateText.isVisible) {
                dateText.multColor = color
            }
        }
        val alpha = style.getFloatValue("alpha")
        if (!alpha.isNaN()) {
            leftText.alpha = alpha
            columnText.alpha = alpha
            rightText.alpha = alpha
            ampmText.alpha = alpha
            if (dateText.isVisible) {
                dateText.alpha = alpha
            }
        }
    }

    private fun updateSecondsTicker() {
        secondTimer.stop()
        // The colon blinks only for a live moment, with tracking off and the widget active. In any
        // other case `forceDisplay` keeps it steady.
        val shouldTick = moment.isLive && !Config.trackingEnabled && active
        // Takes the second within the minute from local time, so 125300 ms gives 5300 % 60000, and
        // 5300 / 1000 gives 5.
        updateColumn(((moment.getCurrentLocalTime() % 60000) / 1000).toInt(), !shouldTick)
        if (shouldTick) {
            secondTimer.start()
        }
    }

    fun setDateVisible(visible: Boolean) {
        if (showDate == visible) return
        showDate = visible
        // Without a stage only the flag is stored, and `doStageAdded` applies it later.
        if (stage == null) return
        applyTextColors()
        refreshTime()
    }

    fun setHighlighted(highlighted: Boolean) {
        if (this.highlighted == highlighted) return
        this.highlighted = highlighted
        applyTextColors()
        refreshTime()
    }

    override fun doInit() {
        // children are created in doStageAdded
    }

    /**
     * Rewrites every text field from `moment.localTimestamp`, then re-applies color and alpha and
     * forces a new layout.
     */
    fun refreshTime() {
        val formatter = TimeServices.getFormatter()
        val ms = moment.localTimestamp
        leftText.text = formatter.getHourText(ms)
        // Whole minutes modulo 60, so 3723000 ms gives 62 minutes, which shows as 2.
        val minutes = (ms / 60000).toInt() % 60
        rightText.text = TimeText.padTwoDigits(minutes)
        var amPmLabelDefined = false
        // The label is shown only when `showAmPm` is set and the formatter returns a non-empty
        // label.
        if (showAmPm) {
            val amPmLabel = formatter.formatAmPm(ms)
            amPmLabelDefined = "" != amPmLabel
            if (amPmLabelDefined) {
                ampmText.text = amPmLabel.lowercase(Locale.ROOT)
            }
        }
        ampmText.isVisible = amPmLabelDefined
        if (showDate) {
            val yearSuffix = Strings.getLanguage(Strings.currentLocale())
            val day = "" + DateTimeUtil.getDayOfMonth(ms)
            val month = DateTimeUtil.getMonth(ms)
            val monthName = AppStartup.monthNames[month]
            val dayOfWeek = DateTimeUtil.getDayOfWeek(ms)
            // `dayNames` is indexed from zero while the day of week starts at 1. `monthNames` is
            // indexed by the month value as it is.
            val dayName = AppStartup.dayNames[dayOfWeek - 1]
            val dateString = TimeText.formatDayMonthDate(dayName, monthName, day, yearSuffix)
            dateText.text = dateString
        }
        dateText.isVisible = showDate
        applyColorAndAlpha()
        // update view status
        invalidate()
        validate()
    }

    /**
     * Listeners are added on every stage add, but the text fields are created only on the first
     * one. The fields must exist before `updateSecondsTicker` and `refreshTime` touch them at the
     * end.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val style = requireStage().style
        style.changeEvent.add(layoutListener)
        frameTimer.changeEvent.add(rotationListener)
        secondTimer.changeEvent.add(minuteListener)
        moment.changeEvent.add(timeListener)
        TimeServices.instance.changeEvent.add(threadListener)
        if (Config.debugMode) {
            // Subscribed only in debug mode, and `doStageRemoved` unsubscribes it only under the
            // same condition.
            DateTimeUtil.onChange.add(refreshListener)
        }
        if (!initialized) {
            initialized = true
            val theme = style.theme
            var primaryStyle = theme.primaryStyle
            var secondaryStyle = theme.secondaryStyle
            // With the date shown and the widget highlighted, the time starts in the highlight
            // style, as applyTextColors gives it.
            if (showDate && highlighted) {
                primaryStyle = theme.highlightStyle
                secondaryStyle = primaryStyle
            }

            leftText = TextFieldFactory.createTextField(primaryStyle)
            addChild(leftText)
            columnText = TextFieldFactory.createTextField(primaryStyle)
            addChild(columnText)
            columnText.text = ":"
            rightText = TextFieldFactory.createTextField(primaryStyle)
            addChild(rightText)
            ampmText = TextFieldFactory.createTextField(secondaryStyle)
            addChild(ampmText)

            dateText = TextFieldFactory.createTextField(theme.dateStyle)
            addChild(dateText)
        } else {
            // On a later add, styles are re-applied in case the theme or the highlight state
            // changed while the widget was off stage.
            applyTextColors()
        }
        updateSecondsTicker()
        refreshTime()
    }

    override fun doStageRemoved() {
        val style = requireStage().style
        style.changeEvent.remove(layoutListener)
        secondTimer.stop()
        frameTimer.stop()
        frameTimer.changeEvent.remove(rotationListener)
        secondTimer.changeEvent.remove(minuteListener)
        moment.changeEvent.remove(timeListener)
        TimeServices.instance.changeEvent.remove(threadListener)
        if (Config.debugMode) {
            DateTimeUtil.onChange.remove(refreshListener)
        }
        super.doStageRemoved()
    }

    fun setActive(active: Boolean) {
        if (this.active == active) return
        this.active = active
        updateSecondsTicker()
    }

    override fun doLayout() {
        if (stage == null) return

        // calculate width and height

        var h = leftText.height.toInt()
        if (showDate) {
            h += dateText.height.toInt()
        }

        val fixedHeight = fixedHeight
        // A set fixed height replaces the natural height only for vertical centring.
        val layoutHeight = if (!fixedHeight.isNaN()) fixedHeight.toInt() else h

        var ampmWidth = 0f
        if (ampmText.isVisible && layoutMode == 0) {
            ampmWidth = ampmText.width
        }

        // layout
        val em = columnText.height / 51f
        val signSizeCorrection = em * 4
        val columnSpace = columnText.width + em * 5
        val letterMargin = 0f * em
        columnText.pivotX = floor(columnText.width / 2)
        val halfColumnHeight = columnText.height / 2
        // The pivot sits 4 em below the colon's middle, which is the point the second-59 spin
        // turns around.
        columnText.pivotY = floor(halfColumnHeight + signSizeCorrection)
        // In mode 0 the centre moves left by the am/pm width plus the correction, so the whole
        // row, label included, stays centred.
        val centerX = (if (layoutMode == 0) contentWidth - ampmWidth - signSizeCorrection else contentWidth) / 2
        val halfH = h / 2
        // Centres the block of height `h` within `layoutHeight`, then drops to the middle of the
        // time row.
        val textY = layoutHeight / 2f - halfH + leftText.height / 2

        columnText.x = floor(centerX)
        columnText.y = floor(textY)
        leftText.x = floor(centerX - leftText.width - columnSpace / 2 - letterMargin)
        leftText.y = floor(textY)
        leftText.pivotY = floor(halfColumnHeight)
        rightText.x = floor(centerX + columnSpace / 2 + letterMargin)
        rightText.y = floor(textY)
        rightText.pivotY = floor(halfColumnHeight)

        ampmText.x = floor(rightText.x + rightText.width + signSizeCorrection)
        // The label's bottom edge sits 4.5 em above the vertical middle of the minutes.
        val ampmBottom = rightText.y + rightText.height / 2 - em * 4.5f
        ampmText.y = ceil(ampmBottom - ampmText.height)

        if (showDate) {
            dateText.x = width / 2 - dateText.width / 2
            // The date line is centred horizontally, with its bottom at the bottom of the centred
            // block.
            dateText.y = (layoutHeight / 2 + halfH).toFloat() - dateText.height
        }

        if (fixedHeight.isNaN()) {
            // Only without a fixed height does the content take the computed natural height.
            layoutContent(contentWidth, h.toFloat(), false)
        }
    }

    companion object {}

    /**
     * Both wrappers just call `refreshTime`. One fits the `Callback2` type and the other a plain
     * Kotlin function.
     */
    private class ClockRefreshTask(private val widget: DigitalClockWidget): Callback2 {
        override fun run() {
            widget.refreshTime()
        }

    }

    private class ClockRefreshAction(private val widget: DigitalClockWidget): () -> Unit {
        override fun invoke() {
            widget.refreshTime()
        }
    }

}
