package controls

import app.ui3.ControlSetup
import layout.LayoutContainer
import text2.FontStyle
import kotlin.reflect.KClass

/**
 * Control setups by control class and style name, and the fonts that the setups give the controls.
 * A control takes the setup registered under its name (its style) for its own class, else for the
 * nearest superclass; without one, the unnamed setup found the same way. A second setup for the
 * same class and name replaces the first.
 *
 * The fonts are set by kind of control (button, panel, tab, side, time, clock) and read by use:
 * titles and button labels take the button font, small text and the time stripe the time font,
 * temperatures the (light) tab font and wind the side font.
 */
abstract class SetupRegistry {
    private val setups = HashMap<String, ControlSetup>()
    private var buttonFont = DEFAULT_FONT
    private var panelFont = DEFAULT_FONT
    private var tabFont = DEFAULT_FONT
    private var sideFont = DEFAULT_FONT
    private var timeFont = DEFAULT_FONT
    private var clockFont = DEFAULT_FONT

    fun setButtonFont(value: FontStyle) { buttonFont = value }
    fun setPanelFont(value: FontStyle) { panelFont = value }
    fun setTabFont(value: FontStyle) { tabFont = value }
    fun setSideFont(value: FontStyle) { sideFont = value }
    fun setTimeFont(value: FontStyle) { timeFont = value }
    fun setClockFont(value: FontStyle) { clockFont = value }

    fun getTitleFont(): FontStyle = buttonFont
    fun getSmallFont(): FontStyle = timeFont
    fun getStripeFont(): FontStyle = timeFont
    fun getTemperatureFont(): FontStyle = tabFont
    fun getWindFont(): FontStyle = sideFont
    fun getPanelFont(): FontStyle = panelFont
    fun getClockFont(): FontStyle = clockFont

    fun addSetup(setup: ControlSetup, type: KClass<*>, name: String? = null) {
        setups[key(type.java, name)] = setup
    }

    fun findSetup(control: LayoutContainer): ControlSetup? {
        val name = control.name
        if (name != null) findSetup(control.javaClass, name)?.let { return it }
        return findSetup(control.javaClass, null)
    }

    private fun findSetup(controlType: Class<*>, name: String?): ControlSetup? {
        var type: Class<*>? = controlType
        while (type != null) {
            setups[key(type, name)]?.let { return it }
            type = type.superclass
        }
        return null
    }

    /** Configures the control with its setup; false when there is none. */
    fun configure(control: LayoutContainer): Boolean {
        val setup = findSetup(control) ?: return false
        control.isConfigured = true
        setup.configure(control)
        return true
    }

    fun reset() {
        setups.clear()
        onReset()
    }

    protected open fun onReset() {}

    private fun key(type: Class<*>, name: String?) = type.name + "/" + (name ?: "")

    companion object {
        private val DEFAULT_FONT = FontStyle("sans-serif", 16)
    }
}
