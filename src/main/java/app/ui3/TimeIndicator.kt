package app.ui3

import layout.Limit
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
        clockWidget.validate()
        setSize(clockWidget.width, clockWidget.height)
        super.doLayout()
    }
}
