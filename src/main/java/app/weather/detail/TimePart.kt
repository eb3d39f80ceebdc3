package app.weather.detail

import app.ui3.DigitalClockWidget
import rs.lib.mp.pixi.DisplayObject

/** The clock of the moment at the left of the phone inspector's header. */
class TimePart : InfoItem() {
    private val clock by lazy { DigitalClockWidget(model.momentModel.moment) }

    override val view: DisplayObject
        get() = clock

    override fun start() {}

    override fun stop() {}

    override fun update() {}
}
