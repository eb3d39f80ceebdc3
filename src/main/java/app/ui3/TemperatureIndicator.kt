package app.ui3

import controls.SetupRegistry
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import text2.TextField
import text2.TextFieldFactory
import units.UnitSystems
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The folded form of the inspector: the main moment's temperature, in the inspector's temperature
 * font and format ("?" while there is no weather), in the box of the indicator. A tap on it goes
 * to the inspector folder, which unfolds the weather. The hours row can be hidden; the tablet
 * hides the whole indicator while the inspector is open.
 */
class TemperatureIndicator(val momentModel: MomentModel) : TaskBuilder() {
    private lateinit var label: TextField
    private var hoursVisible = true

    private val changeListener = EventListener<DeltaEvent> { update() }

    /** Units change on another thread; the text follows on the view's thread. */
    private val unitsListener = EventListener<Event> { threadController.post { update() } }

    /** The indicator itself is its view. */
    val view: TemperatureIndicator
        get() = this

    /** Shows or hides the indicator (the tablet hides it while the inspector is open). */
    fun setIndicatorVisible(value: Boolean) {
        isVisible = value
    }

    fun setHoursVisible(value: Boolean) {
        if (hoursVisible == value) return
        hoursVisible = value
        invalidate()
    }

    override fun doInit() {
        label = TextFieldFactory.createTextField((requireStage().sceneTracker.renderConfig as SetupRegistry).getTemperatureFont())
        addChild(label)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.onChange.add(changeListener)
        UnitSystems.changed.add(unitsListener)
        update()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(changeListener)
        UnitSystems.changed.remove(unitsListener)
        super.doStageRemoved()
    }

    private fun update() {
        label.text = WeatherUtil.formatTemperature(momentModel.weather, false)
        // The box takes the text's size, which lays it out (a box never sized is never laid out).
        setSize(label.width, label.height)
    }

    /** The folder asks its folded view whether a touch is on it: anywhere in the box. */
    override fun hitTest(x: Float, y: Float): Boolean = x >= 0 && y >= 0 && x < width && y < height
}
