package app.ui3

import layout.Limit
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The folded form of the inspector: the clock of the main moment (with its date when asked), in
 * the box of the indicator. The hours row can be hidden; the HUD's read-conflict line is kept for
 * the layout.
 */
class TimeIndicator(val momentModel: MomentModel) : TaskBuilder() {
    private val clockWidget = DigitalClockWidget(momentModel.moment)
    private var readConflict: Limit? = null
    private var hoursVisible = true

    /** The indicator itself is its view. */
    val view: TimeIndicator
        get() = this

    init {
        addChild(clockWidget)
        // A box never sized is never laid out: the indicator starts at no size, and lays out again
        // whenever its clock does (its texts change).
        setSize(0f, 0f)
        clockWidget.onAfterLayout.add(EventListener { invalidate() })
    }

    fun getClockWidget(): DigitalClockWidget = clockWidget

    fun setReadConflict(value: Limit?) {
        readConflict = value
    }

    /** Shows or hides the indicator (the tablet hides it while the inspector is open). */
    fun setIndicatorVisible(value: Boolean) {
        isVisible = value
    }

    fun setHoursVisible(value: Boolean) {
        if (hoursVisible == value) return
        hoursVisible = value
        invalidate()
    }

    override fun doLayout() {
        // The clock centres its texts in the width it is given: that of its time (with the 9 em
        // it puts between and after the texts), or of its date when wider.
        val texts = clockWidget.children
        if (texts.size == 5) {
            val (hours, colon, minutes, amPm, date) = texts.map { DisplayUtil.getWidthOf(it) }
            val time = hours + colon + minutes + (if (texts[3].isVisible) amPm else 0f) + 9 * DisplayUtil.getHeightOf(texts[1]) / 51
            clockWidget.width = maxOf(time, if (texts[4].isVisible) date else 0f)
        }
        clockWidget.validate()
        setSize(clockWidget.width, clockWidget.height)
        super.doLayout()
    }
}
